package dev.valralin.mayor;

import com.minecolonies.api.entity.citizen.Skill;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;

/** The Mayor's single work place in the settlement's builder hut. */
public final class MayorTerminalModule extends WorkerBuildingModule {
    /**
     * One Mayor slot whatever the hut's level, with Intelligence and Adaptability as its skills.
     */
    public MayorTerminalModule() {
        super(MayorJobRegistration.MAYOR.get(), Skill.Intelligence, Skill.Adaptability, false, level -> 1);
    }
}
