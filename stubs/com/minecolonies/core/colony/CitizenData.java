// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.core.colony.jobs.AbstractJob;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class CitizenData implements ICitizenData {
    private static final String[] FIRST_F = {"Alice", "Beatrix", "Clara", "Dora", "Edith", "Flora", "Greta", "Hilda"};
    private static final String[] FIRST_M = {"Albert", "Bruno", "Cedric", "Dorian", "Edgar", "Felix", "Gustav", "Henry"};
    private static final String[] LAST = {"Miller", "Smith", "Baker", "Carter", "Fletcher", "Mason", "Turner", "Wright"};

    private final int id;
    private final IColony colony;
    private UUID uuid = UUID.randomUUID();
    private String name = "";
    private boolean female, child, paused;
    private double saturation = 20;
    private AbstractJob<?, ?> job;
    private IBuilding work, home;
    private AbstractEntityCitizen entity;
    private VisibleCitizenStatus status;
    private final InventoryCitizen inventory = new InventoryCitizen();
    private final DiseaseHandler disease = new DiseaseHandler();
    private final FoodHandler food = new FoodHandler();

    public CitizenData(int id, IColony colony) { this.id = id; this.colony = colony; }

    @Override public int getId() { return id; }
    @Override public UUID getUUID() { return uuid; }
    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public IColony getColony() { return colony; }
    @Override public Optional<AbstractEntityCitizen> getEntity() { return Optional.ofNullable(entity); }
    @Override public void setEntity(AbstractEntityCitizen entity) { this.entity = entity; }
    @Override public AbstractJob<?, ?> getJob() { return job; }
    @Override public void setJob(AbstractJob<?, ?> job) { this.job = job; if (job == null) work = null; markDirty(0); }
    @Override public IBuilding getWorkBuilding() { return work; }
    @Override public void setWorkBuilding(IBuilding building) { work = building; markDirty(0); }
    @Override public IBuilding getHomeBuilding() { return home; }
    @Override public void setHomeBuilding(IBuilding building) { home = building; markDirty(0); }
    @Override public InventoryCitizen getInventory() { return inventory; }
    @Override public DiseaseHandler getCitizenDiseaseHandler() { return disease; }
    @Override public FoodHandler getCitizenFoodHandler() { return food; }
    @Override public double getSaturation() { return saturation; }
    @Override public void setSaturation(double saturation) { this.saturation = saturation; }
    @Override public boolean isPaused() { return paused; }
    @Override public void setPaused(boolean paused) { this.paused = paused; }
    @Override public boolean isChild() { return child; }
    public void setIsChild(boolean child) { this.child = child; }
    @Override public boolean isFemale() { return female; }
    @Override public void setVisibleStatus(VisibleCitizenStatus status) { this.status = status; }
    @Override public VisibleCitizenStatus getVisibleStatus() { return status; }
    @Override public void markDirty(int delay) { colony.markDirty(); }

    @Override
    public void setGenderAndGenerateName(boolean female) {
        this.female = female;
        String[] first = female ? FIRST_F : FIRST_M;
        // The name is fixed by the id, so the same id always gets the same name, unlike
        // MineColonies, which picks names at random from its name files.
        name = first[id % first.length] + " " + LAST[(id / first.length) % LAST.length];
    }

    @Override
    public void updateEntityIfNecessary() {
        if (entity != null && entity.isAlive() && !entity.isRemoved() || colony.getTravellingManager().isTravelling(id)) return;
        if (!(colony.getWorld() instanceof ServerLevel level)) return;
        BlockPos at = home != null ? home.getPosition() : work != null ? work.getPosition() : colony.getCenter();
        EntityCitizen spawned = EntityCitizen.TYPE.create(level);
        spawned.setCitizenData(this);
        spawned.setUUID(uuid);
        spawned.setPos(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
        if (level.addFreshEntity(spawned)) entity = spawned;
    }

    @Override
    public <R extends IRequestable> IToken<?> createRequestAsync(R request) {
        IBuilding at = work != null ? work : home;
        BlockPos pos = at != null ? at.getPosition() : colony.getCenter();
        return colony.getRequestManager().createRequest(() -> new ILocation.Static(pos, colony.getDimension()), request);
    }

    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putUUID("uuid", uuid);
        tag.putString("name", name);
        tag.putBoolean("female", female);
        tag.putBoolean("child", child);
        tag.putBoolean("paused", paused);
        tag.putInt("saturation", (int) Math.round(saturation * 100));
        if (job != null) tag.putString("job", job.getJobRegistryEntry().getKey().toString());
        tag.put("inventory", inventory.serializeNBT(provider));
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        uuid = tag.getUUID("uuid");
        name = tag.getString("name");
        female = tag.getBoolean("female");
        child = tag.getBoolean("child");
        paused = tag.getBoolean("paused");
        saturation = tag.getInt("saturation") / 100.0;
        if (tag.contains("job")) {
            JobEntry entry = com.minecolonies.apiimp.CommonMinecoloniesAPIImpl.JOB_REGISTRY.get(ResourceLocation.parse(tag.getString("job")));
            if (entry != null) job = entry.produceJob(this);
        }
        inventory.deserializeNBT(provider, tag.getCompound("inventory"));
    }
}
