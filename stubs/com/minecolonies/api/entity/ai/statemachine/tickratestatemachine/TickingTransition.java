// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.entity.ai.statemachine.tickratestatemachine;

import com.minecolonies.api.entity.ai.statemachine.states.IState;

/** A transition from a state, checked every tickRate ticks: when the condition holds the next state is taken. */
public class TickingTransition<S extends IState> {
    private final S state;
    private final IBooleanConditionSupplier condition;
    private final IStateSupplier<S> next;
    private final int tickRate;

    public TickingTransition(S state, IBooleanConditionSupplier condition, IStateSupplier<S> next, int tickRate) {
        this.state = state; this.condition = condition; this.next = next; this.tickRate = tickRate;
    }

    public S getState() { return state; }
    public int getTickRate() { return tickRate; }
    public boolean checkCondition() { return condition.getAsBoolean(); }
    public S getNextState() { return next.get(); }
}
