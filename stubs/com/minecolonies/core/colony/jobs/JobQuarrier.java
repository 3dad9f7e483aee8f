// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.entity.ai.workers.production.EntityAIQuarrier;

public class JobQuarrier extends AbstractJobStructure<EntityAIQuarrier, JobQuarrier> {
    public JobQuarrier(ICitizenData citizen) { super(citizen); }
    @Override public EntityAIQuarrier generateAI() { return new EntityAIQuarrier(this); }
}
