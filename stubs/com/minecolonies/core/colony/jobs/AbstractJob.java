// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.entity.ai.workers.AbstractAISkeleton;

public abstract class AbstractJob<AI extends AbstractAISkeleton<J>, J extends AbstractJob<AI, J>> {
    private final ICitizenData citizen;
    private String nameTag = "";
    private AI ai;
    private JobEntry entry;
    private WorkerBuildingModule workModule;

    public AbstractJob(ICitizenData citizen) { this.citizen = citizen; }

    public abstract AI generateAI();

    /** The worker AI, made when first needed (the citizen's entity must exist). */
    public AI getWorkerAI() {
        if (ai == null || ai.getWorker() != citizen.getEntity().orElse(null)) ai = generateAI();
        return ai;
    }

    public void setNameTag(String nameTag) { this.nameTag = nameTag; }
    public String getNameTag() { return nameTag; }
    public ICitizenData getCitizen() { return citizen; }
    public IColony getColony() { return citizen.getColony(); }
    public JobEntry getJobRegistryEntry() { return entry; }
    public void setRegistryEntry(JobEntry entry) { this.entry = entry; }
    public WorkerBuildingModule getWorkModule() { return workModule; }
    public void setWorkModule(WorkerBuildingModule module) { this.workModule = module; }
}
