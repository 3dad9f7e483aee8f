// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings;

import com.ldtteam.structurize.api.RotationMirror;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.SettingsModule;
import com.minecolonies.core.colony.managers.RequestManager;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;

/** A colony building: level, built flag, style, corners, tile entity, modules and its citizens' requests. */
public abstract class AbstractBuilding implements IBuilding {
    public static final SettingsModule.Key<Boolean> USE_SHEARS = new SettingsModule.Key<>("useshears", true);

    private final IColony colony;
    private final BlockPos location;
    private BuildingEntry type;
    private int level;
    private String customName = "";
    private String pack = "";
    private String blueprintPath = "";
    private RotationMirror rotation = RotationMirror.NONE;
    private BlockPos parent = BlockPos.ZERO;
    private Tuple<BlockPos, BlockPos> corners;
    private TileEntityColonyBuilding tile;
    private final List<IBuildingModule> modules = new ArrayList<>();
    /** Requests made by this building's citizens (citizen id, 0 for the building) and their tokens. */
    private final Map<IToken<?>, Integer> requests = new HashMap<>();

    protected AbstractBuilding(IColony colony, BlockPos location) {
        this.colony = colony;
        this.location = location.immutable();
        // The corners start as a fixed box around the hut, 7 by 7 blocks and from one below to
        // five above it, until setCorners or a load replaces them. MineColonies takes them from
        // the placed blueprint.
        this.corners = new Tuple<>(location.offset(-3, -1, -3), location.offset(3, 5, 3));
    }

    public abstract String getSchematicName();
    public abstract int getMaxBuildingLevel();

    public void setBuildingType(BuildingEntry type) { this.type = type; }
    public void registerModule(IBuildingModule module) { module.setBuilding(this); modules.add(module); }
    public void setTileEntity(TileEntityColonyBuilding tile) { this.tile = tile; }
    public void setStructure(String pack, String path, RotationMirror rotation) { this.pack = pack; this.blueprintPath = path; this.rotation = rotation; colony.markDirty(); }
    public void setCorners(BlockPos a, BlockPos b) { corners = new Tuple<>(a, b); colony.markDirty(); }
    public void setParent(BlockPos parent) { this.parent = parent; }
    public void setCustomName(String name) { customName = name; colony.markDirty(); }
    public RotationMirror getRotationMirror() { return rotation; }
    public void onCreated() {}
    public void onDestroyed() {}

    @Override public BlockPos getID() { return location; }
    @Override public BlockPos getPosition() { return location; }
    @Override public IColony getColony() { return colony; }
    @Override public ILocation getLocation() { return new ILocation.Static(location, colony.getDimension()); }
    @Override public BuildingEntry getBuildingType() { return type; }
    @Override public int getBuildingLevel() { return level; }
    @Override public void setBuildingLevel(int level) { this.level = level; colony.markDirty(); }
    @Override public boolean isBuilt() { return level > 0; }
    @Override public String getCustomName() { return customName; }
    @Override public String getBuildingDisplayName() { return "com.minecolonies.building." + getSchematicName(); }
    @Override public Tuple<BlockPos, BlockPos> getCorners() { return corners; }
    @Override public String getStructurePack() { return pack; }
    @Override public String getBlueprintPath() { return blueprintPath; }
    @Override public BlockPos getParent() { return parent; }
    @Override public TileEntityColonyBuilding getTileEntity() { return tile; }

    @Override
    @SuppressWarnings("unchecked")
    public <M extends IBuildingModule, V extends com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView> M getModule(BuildingEntry.ModuleProducer<M, V> producer) {
        for (IBuildingModule m : modules) if (m.getProducer() == producer) return (M) m;
        return null;
    }

    @Override
    public IBuildingModule getModule(int id) {
        for (IBuildingModule m : modules) if (m.getProducer() != null && m.getProducer().getRuntimeID() == id) return m;
        return null;
    }

    @Override public <M extends IBuildingModule, V extends com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView> boolean hasModule(BuildingEntry.ModuleProducer<M, V> producer) { return getModule(producer) != null; }
    @Override public boolean hasModule(Class<?> type) { return getFirstModuleOccurance(type) != null; }

    @Override
    public <T> T getFirstModuleOccurance(Class<T> type) {
        for (IBuildingModule m : modules) if (type.isInstance(m)) return type.cast(m);
        return null;
    }

    @Override
    public <T> List<T> getModulesByType(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (IBuildingModule m : modules) if (type.isInstance(m)) result.add(type.cast(m));
        return result;
    }

    @Override
    public <V> SettingsModule.Setting<V> getSetting(SettingsModule.Key<V> key) {
        SettingsModule settings = getFirstModuleOccurance(SettingsModule.class);
        return settings == null ? new SettingsModule.Setting<>(key.defaultValue()) : settings.getSetting(key);
    }

    @Override
    public void requestUpgrade(Player player, BlockPos builder) {
        // The player is ignored. A building at its maximum level just returns, and otherwise a new
        // order for the next level is added even if one is already pending. MineColonies refuses a
        // second order for a building that has one and tells the player why.
        if (level >= getMaxBuildingLevel()) return;
        WorkOrderBuilding order = new WorkOrderBuilding(this, level + 1);
        if (builder != null && !builder.equals(BlockPos.ZERO) && colony.getServerBuildingManager().getBuilding(builder) != null) order.setClaimedBy(builder);
        colony.getWorkManager().addWorkOrder(order);
    }

    @Override
    public IToken<?> createRequest(ICitizenData citizen, IDeliverable request, boolean async) {
        // The async flag is ignored here, whereas MineColonies uses it to decide whether the
        // citizen's job waits on the request. A null citizen is filed under id 0 as the building's
        // own request.
        IToken<?> token = colony.getRequestManager().createRequest(this, request);
        requests.put(token, citizen == null ? 0 : citizen.getId());
        return token;
    }

    private Collection<IRequest<?>> requests(int citizenId, IRequest.RequestState state) {
        List<IRequest<?>> result = new ArrayList<>();
        for (var e : requests.entrySet()) {
            IRequest<?> r = colony.getRequestManager().getRequestForToken(e.getKey());
            if (r != null && e.getValue() == citizenId && r.getState() == state) result.add(r);
        }
        return result;
    }

    @Override public Collection<IRequest<?>> getOpenRequests(int citizenId) { return requests(citizenId, IRequest.RequestState.IN_PROGRESS); }

    @Override
    public Collection<IRequest<?>> getCompletedRequestsOfCitizenOrBuilding(ICitizenData citizen) {
        List<IRequest<?>> result = new ArrayList<>(requests(0, IRequest.RequestState.COMPLETED));
        if (citizen != null) result.addAll(requests(citizen.getId(), IRequest.RequestState.COMPLETED));
        return result;
    }

    @Override
    public void markRequestAsAccepted(ICitizenData citizen, IToken<?> token) {
        // Here the request is dropped from this building and removed from the request manager
        // outright. MineColonies moves it to the received state instead.
        requests.remove(token);
        ((RequestManager) colony.getRequestManager()).remove(token);
    }

    @Override
    public boolean createPickupRequest(int priority, boolean force) {
        for (var warehouse : colony.getServerBuildingManager().getWareHouses()) {
            var queue = warehouse.getModule(com.minecolonies.core.colony.buildings.modules.BuildingModules.WAREHOUSE_REQUEST_QUEUE);
            if (queue == null) continue;
            queue.addRequest(colony.getRequestManager().createRequest(this, new com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Pickup(priority)));
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        for (var module : getModulesByType(com.minecolonies.core.colony.buildings.modules.AbstractAssignedCitizenModule.class))
            for (ICitizenData citizen : module.getAssignedCitizen()) module.removeCitizen(citizen);
        colony.getServerBuildingManager().removeBuilding(this);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("location", location.asLong());
        tag.putInt("level", level);
        tag.putString("customName", customName);
        tag.putString("pack", pack);
        tag.putString("path", blueprintPath);
        tag.putLong("parent", parent.asLong());
        tag.putLong("cornerA", corners.getA().asLong());
        tag.putLong("cornerB", corners.getB().asLong());
        for (IBuildingModule m : modules) {
            if (m.getProducer() == null) continue;
            CompoundTag moduleTag = new CompoundTag();
            m.serializeNBT(provider, moduleTag);
            tag.put("module:" + m.getProducer().key, moduleTag);
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        level = tag.getInt("level");
        customName = tag.getString("customName");
        pack = tag.getString("pack");
        blueprintPath = tag.getString("path");
        parent = BlockPos.of(tag.getLong("parent"));
        corners = new Tuple<>(BlockPos.of(tag.getLong("cornerA")), BlockPos.of(tag.getLong("cornerB")));
        for (IBuildingModule m : modules)
            if (m.getProducer() != null && tag.contains("module:" + m.getProducer().key))
                m.deserializeNBT(provider, tag.getCompound("module:" + m.getProducer().key));
    }
}
