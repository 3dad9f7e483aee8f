// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.entity.ai.workers.builder.EntityAIStructureBuilder;

public class JobBuilder extends AbstractJobStructure<EntityAIStructureBuilder, JobBuilder> {
    public JobBuilder(ICitizenData citizen) { super(citizen); }
    @Override public EntityAIStructureBuilder generateAI() { return new EntityAIStructureBuilder(this); }
}
