// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.Skill;
import com.minecolonies.core.colony.jobs.AbstractJob;
import java.util.function.Function;

/** Assigns workers: an assigned citizen gets this module's job and the building as its work building. */
public class WorkerBuildingModule extends AbstractAssignedCitizenModule {
    private final JobEntry jobEntry;
    private final Skill primary, secondary;
    private final boolean canWorkDuringRain;
    private final Function<IBuilding, Integer> sizeLimit;

    public WorkerBuildingModule(JobEntry jobEntry, Skill primary, Skill secondary, boolean canWorkDuringRain, Function<IBuilding, Integer> sizeLimit) {
        this.jobEntry = jobEntry; this.primary = primary; this.secondary = secondary; this.canWorkDuringRain = canWorkDuringRain; this.sizeLimit = sizeLimit;
    }

    public JobEntry getJobEntry() { return jobEntry; }
    public Skill getPrimarySkill() { return primary; }
    public Skill getSecondarySkill() { return secondary; }
    @Override public int getModuleMax() { return sizeLimit.apply(building); }

    @Override
    public boolean assignCitizen(ICitizenData citizen) {
        if (citizen.getJob() != null && citizen.getWorkBuilding() != building) return false;
        return super.assignCitizen(citizen);
    }

    @Override
    protected void onAssignment(ICitizenData citizen) {
        if (citizen.getJob() == null || citizen.getJob().getJobRegistryEntry() != jobEntry) citizen.setJob(jobEntry.produceJob(citizen));
        citizen.getJob().setWorkModule(this);
        citizen.setWorkBuilding(building);
    }

    @Override
    protected void onRemoval(ICitizenData citizen) {
        AbstractJob<?, ?> job = citizen.getJob();
        if (job != null && job.getWorkModule() == this) citizen.setJob(null);
        citizen.setWorkBuilding(null);
    }
}
