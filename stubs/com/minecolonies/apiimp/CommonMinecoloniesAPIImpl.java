// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.apiimp;

import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.eventbus.ModEventBus;
import com.minecolonies.core.research.GlobalResearchTree;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The API: the building and job registries (in BuiltInRegistries.REGISTRY, so NeoForge's DeferredRegister and
 * RegisterEvent reach them), filled with MineColonies' own entries when this class initializes.
 */
public class CommonMinecoloniesAPIImpl implements IMinecoloniesAPI {
    public static final ResourceKey<Registry<BuildingEntry>> BUILDINGS = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecolonies", "buildings"));
    public static final ResourceKey<Registry<JobEntry>> JOBS = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecolonies", "jobs"));
    public static final Registry<JobEntry> JOB_REGISTRY = Registry.register(BuiltInRegistries.REGISTRY, JOBS.location(), new Registry<>(JOBS, null));
    public static final Registry<BuildingEntry> BUILDING_REGISTRY = Registry.register(BuiltInRegistries.REGISTRY, BUILDINGS.location(), new Registry<>(BUILDINGS, null));
    static final CommonMinecoloniesAPIImpl INSTANCE = new CommonMinecoloniesAPIImpl();

    static {
        com.minecolonies.api.colony.jobs.ModJobs.builder.get();
        com.minecolonies.api.colony.buildings.ModBuildings.builder.get();
    }

    private final ModEventBus eventBus = new ModEventBus();
    private final GlobalResearchTree researchTree = new GlobalResearchTree();

    public static CommonMinecoloniesAPIImpl get() { return INSTANCE; }

    @Override public IColonyManager getColonyManager() { return IColonyManager.getInstance(); }
    @Override public Registry<BuildingEntry> getBuildingRegistry() { return BUILDING_REGISTRY; }
    @Override public Registry<JobEntry> getJobRegistry() { return JOB_REGISTRY; }
    @Override public GlobalResearchTree getGlobalResearchTree() { return researchTree; }
    @Override public ModEventBus getEventBus() { return eventBus; }
}
