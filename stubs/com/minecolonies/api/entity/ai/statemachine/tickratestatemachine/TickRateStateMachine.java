// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.entity.ai.statemachine.tickratestatemachine;

import com.minecolonies.api.entity.ai.statemachine.states.IState;
import java.util.ArrayList;
import java.util.List;

/** Holds the current state and its transitions; tick(n) runs those due at game tick n (their tick rate divides it). */
public class TickRateStateMachine<S extends IState> {
    private final List<TickingTransition<S>> transitions = new ArrayList<>();
    private S state;

    public TickRateStateMachine(S initial) { state = initial; }

    public void addTransition(TickingTransition<S> transition) { transitions.add(transition); }
    public S getState() { return state; }
    public void setState(S state) { this.state = state; }

    public void tick(long gameTick) {
        for (TickingTransition<S> t : List.copyOf(transitions)) {
            if ((t.getState() == null || t.getState() == state) && gameTick % Math.max(1, t.getTickRate()) == 0 && t.checkCondition()) {
                S next = t.getNextState();
                if (next != null) state = next;
                return;
            }
        }
    }
}
