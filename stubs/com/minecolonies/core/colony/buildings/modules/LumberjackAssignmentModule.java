// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.Skill;

public class LumberjackAssignmentModule extends WorkerBuildingModule {
    public LumberjackAssignmentModule(JobEntry entry) { super(entry, Skill.Strength, Skill.Focus, false, b -> 1); }
}
