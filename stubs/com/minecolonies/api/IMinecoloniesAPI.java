// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.eventbus.ModEventBus;
import com.minecolonies.core.research.GlobalResearchTree;
import net.minecraft.core.Registry;

public interface IMinecoloniesAPI {
    /** The API; first use registers MineColonies' blocks, jobs and buildings (the host does this before registration). */
    static IMinecoloniesAPI getInstance() { return MinecoloniesAPIProxy.getInstance(); }
    IColonyManager getColonyManager();
    Registry<BuildingEntry> getBuildingRegistry();
    Registry<JobEntry> getJobRegistry();
    GlobalResearchTree getGlobalResearchTree();
    ModEventBus getEventBus();
}
