// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers;

import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.TickRateStateMachine;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.TickingTransition;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.jobs.AbstractJob;
import net.minecraft.world.level.Level;

/** A worker AI: the job, the worker entity and its level, and a tick-rate state machine starting IDLE. */
public abstract class AbstractAISkeleton<J extends AbstractJob<?, J>> {
    protected final J job;
    protected final AbstractEntityCitizen worker;
    protected final Level world;
    private final TickRateStateMachine<IAIState> stateMachine = new TickRateStateMachine<>(AIWorkerState.IDLE);
    private int delay;

    protected AbstractAISkeleton(J job) {
        this.job = job;
        this.worker = job.getCitizen().getEntity().orElse(null);
        this.world = worker == null ? null : worker.level();
    }

    public AbstractEntityCitizen getWorker() { return worker; }
    public void registerTarget(TickingTransition<IAIState> transition) { stateMachine.addTransition(transition); }
    public IAIState getState() { return stateMachine.getState(); }
    public void setDelay(int ticks) { delay = ticks; }

    /** Ticks the state machine at game tick n (after a set delay has run out). */
    public void tick(long gameTick) {
        if (delay > 0) { delay--; return; }
        stateMachine.tick(gameTick);
    }
}
