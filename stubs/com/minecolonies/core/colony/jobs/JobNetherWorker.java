// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.entity.ai.workers.production.EntityAIWorkNether;

public class JobNetherWorker extends AbstractJob<EntityAIWorkNether, JobNetherWorker> {
    private boolean inNether;

    public JobNetherWorker(ICitizenData citizen) { super(citizen); }
    @Override public EntityAIWorkNether generateAI() { return new EntityAIWorkNether(this); }
    public boolean isInNether() { return inNether; }
    public void setInNether(boolean inNether) { this.inNether = inNether; }
}
