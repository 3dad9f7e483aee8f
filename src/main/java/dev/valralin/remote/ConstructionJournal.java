/*
 * Describes one native construction request per building and target level, with a state and the
 * native order number assigned when it is queued.
 */
package dev.valralin.remote;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** Deterministic association metadata for native construction requests. */
public final class ConstructionJournal {
    private ConstructionJournal() {}

    public enum State { INTENT, QUEUED, COMPLETE, RECOVERY }

    /** Native order is zero for an intent and set once the request is queued. */
    public record Entry(UUID building, int target, State state, int nativeOrder) {
        public Entry {
            Objects.requireNonNull(building); Objects.requireNonNull(state);
            // Targets run from 1 to 5; INTENT needs order 0, QUEUED and COMPLETE need a positive
            // order, and RECOVERY accepts any non-negative one.
            if (target < 1 || target > 5 || nativeOrder < 0
                    || ((state == State.QUEUED || state == State.COMPLETE) && nativeOrder == 0)
                    || (state == State.INTENT && nativeOrder != 0)) {
                throw new IllegalArgumentException("Invalid native construction journal");
            }
        }

        public UUID operation() {
            return UUID.nameUUIDFromBytes((building + ":" + target).getBytes(StandardCharsets.UTF_8));
        }
        /**
         * Only the state changes, so INTENT cannot move to QUEUED this way; the id from
         * operation() stays the same across states.
         */
        public Entry state(State next) { return new Entry(building, target, next, nativeOrder); }
    }
}
