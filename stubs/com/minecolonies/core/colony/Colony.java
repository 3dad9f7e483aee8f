// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.research.IResearchManager;
import com.minecolonies.core.colony.managers.BuildingManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.managers.RequestManager;
import com.minecolonies.core.colony.managers.ResearchManager;
import com.minecolonies.core.colony.managers.TravellingManager;
import com.minecolonies.core.colony.managers.WorkManager;
import com.minecolonies.core.colony.permissions.Permissions;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class Colony implements IColony {
    private final int id;
    private final ServerLevel world;
    private String name;
    private BlockPos center;
    private String pack;
    private Permissions permissions;
    private final BuildingManager buildings = new BuildingManager(this);
    private final CitizenManager citizens = new CitizenManager(this);
    private final WorkManager work = new WorkManager(this);
    private final TravellingManager travelling = new TravellingManager(this);
    private final ResearchManager research = new ResearchManager();
    private final RequestManager requests = new RequestManager(this);
    /** Claimed chunks (ChunkPos.asLong). */
    final TreeSet<Long> claims = new TreeSet<>();
    private boolean dirty;
    private long ticks;

    public Colony(int id, ServerLevel world) { this.id = id; this.world = world; }

    Colony init(String name, BlockPos center, UUID owner, String ownerName, String pack) {
        this.name = name; this.center = center.immutable(); this.pack = pack;
        this.permissions = new Permissions(owner, ownerName);
        return this;
    }

    @Override public int getID() { return id; }
    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; markDirty(); }
    @Override public BlockPos getCenter() { return center; }
    public String getStructurePack() { return pack; }
    @Override public ServerLevel getWorld() { return world; }
    @Override public ResourceKey<Level> getDimension() { return world.dimension(); }
    @Override public Permissions getPermissions() { return permissions; }
    @Override public BuildingManager getServerBuildingManager() { return buildings; }
    @Override public CitizenManager getCitizenManager() { return citizens; }
    @Override public WorkManager getWorkManager() { return work; }
    @Override public TravellingManager getTravellingManager() { return travelling; }
    @Override public IResearchManager getResearchManager() { return research; }
    @Override public IRequestManager getRequestManager() { return requests; }
    @Override public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public long getTicks() { return ticks; }

    /**
     * Claims are kept only in this colony's own set of chunk longs, whereas MineColonies stores
     * claim data on each chunk.
     */
    public void claim(ChunkPos chunk, boolean add) {
        if (add ? claims.add(chunk.toLong()) : claims.remove(chunk.toLong())) markDirty();
    }

    public boolean owns(ChunkPos chunk) { return claims.contains(chunk.toLong()); }

    /** One game tick: finish work orders, spawn citizens, tick their AI. Called by ColonyManager.tick. */
    public void onWorldTick() {
        ticks++;
        work.tick();
        travelling.tick();
        citizens.tick(ticks);
    }

    /**
     * Only the name, centre, pack, owner, claims and the building, citizen, work-order and request
     * managers are written here, and read() restores the same set. The dimension and the research
     * manager are left out, unlike MineColonies, which saves both with the colony.
     */
    @Override
    public CompoundTag write(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("id", id);
        tag.putString("name", name);
        tag.putLong("center", center.asLong());
        tag.putString("pack", pack);
        tag.putUUID("owner", permissions.getOwner());
        tag.putString("ownerName", permissions.getOwnerName());
        tag.put("claims", new LongArrayTag(claims.stream().mapToLong(Long::longValue).toArray()));
        tag.put("buildings", buildings.write(provider));
        tag.put("citizens", citizens.write(provider));
        tag.put("workorders", work.write());
        tag.put("requests", requests.write(provider));
        return tag;
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider provider) {
        init(tag.getString("name"), BlockPos.of(tag.getLong("center")), tag.getUUID("owner"), tag.getString("ownerName"), tag.getString("pack"));
        claims.clear();
        for (long chunk : tag.getLongArray("claims")) claims.add(chunk);
        citizens.read(tag.getList("citizens", 10), provider);
        buildings.read(tag.getList("buildings", 10), provider);
        work.read(tag.getList("workorders", 10));
        requests.read(tag.getCompound("requests"), provider);
    }
}
