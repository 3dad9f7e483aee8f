// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.entity.ai.workers.production.EntityAIStructureMiner;

public class JobMiner extends AbstractJobStructure<EntityAIStructureMiner, JobMiner> {
    public JobMiner(ICitizenData citizen) { super(citizen); }
    @Override public EntityAIStructureMiner generateAI() { return new EntityAIStructureMiner(this); }
}
