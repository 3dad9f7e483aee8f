// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.production;

import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.jobs.JobNetherWorker;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;

public class EntityAIWorkNether extends AbstractEntityAIBasic<JobNetherWorker, AbstractBuilding> {
    public EntityAIWorkNether(JobNetherWorker job) { super(job); }
    @Override public Class<AbstractBuilding> getExpectedBuildingClass() { return AbstractBuilding.class; }

    /** Whether the hut has an expedition to make: it needs its work building. */
    protected boolean hasWorkToDo() { return building != null && building.isBuilt(); }
}
