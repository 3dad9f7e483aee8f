// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.ai.statemachine.states.CitizenAIState;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.TickRateStateMachine;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class EntityCitizen extends AbstractEntityCitizen {
    public static final EntityType<EntityCitizen> TYPE = EntityType.Builder.of(EntityCitizen::new, MobCategory.CREATURE).build("minecolonies:citizen");

    private ICitizenData citizenData;
    /** The citizen's top-level AI: WORK while it has a job and is not paused, else IDLE. */
    private final TickRateStateMachine<CitizenAIState> citizenAI = new TickRateStateMachine<>(CitizenAIState.IDLE);

    public EntityCitizen(EntityType<EntityCitizen> type, Level level) { super(type, level); }

    @Override public ICitizenData getCitizenData() { return citizenData; }
    public void setCitizenData(ICitizenData data) { citizenData = data; }
    @Override public Component getName() { return Component.literal(citizenData == null ? "Citizen" : citizenData.getName()); }

    /**
     * This stub resets the state from the job and pause flag on every call; in MineColonies this
     * getter only returns the machine and leaves its state alone.
     */
    public TickRateStateMachine<CitizenAIState> getCitizenAI() {
        if (citizenData != null)
            citizenAI.setState(citizenData.getJob() != null && !citizenData.isPaused() ? CitizenAIState.WORK : CitizenAIState.IDLE);
        return citizenAI;
    }
}
