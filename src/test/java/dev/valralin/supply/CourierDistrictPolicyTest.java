/*
 * Tests CourierDistrictPolicy.check over four endpoints: work, store, source and target. Each
 * endpoint carries a status, an optional district and a message. The local check helper reduces a
 * decision to "allowed" or the exact refusal reason, so every expectation compares a reason
 * string. Work is allowed when all four endpoints share one district or all four are unmanaged.
 * Refusals cover district crossings, managed work touching unmanaged ends, blocked, null or
 * malformed endpoints, and invalid district fields.
 */
package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import dev.valralin.supply.CourierDistrictPolicy.District;
import dev.valralin.supply.CourierDistrictPolicy.Endpoint;
import dev.valralin.supply.CourierDistrictPolicy.Status;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class CourierDistrictPolicyTest {
    /**
     * An unmanaged endpoint has no district and an empty message.
     */
    private static final Endpoint UNMANAGED = new Endpoint(Status.UNMANAGED, Optional.empty(), "");
    /**
     * HOME and OUTPOST share the overworld and colony 1. They differ only in the optional id,
     * which is empty for HOME and random for OUTPOST. That id alone decides whether two endpoints
     * are the same district.
     */
    private static final Endpoint HOME = active(new District(Level.OVERWORLD, 1, Optional.empty()));
    private static final Endpoint OUTPOST = active(new District(Level.OVERWORLD, 1, Optional.of(UUID.randomUUID())));

    private static Endpoint active(District district) { return new Endpoint(Status.ACTIVE, Optional.of(district), ""); }

    private static String check(Endpoint work, Endpoint store, Endpoint source, Endpoint target) {
        var decision = CourierDistrictPolicy.check(work, store, source, target);
        return decision.allowed() ? "allowed" : decision.reason();
    }

    @Test void workStaysInsideOneDistrictOrEntirelyUnmanaged() {
        assertEquals("allowed", check(UNMANAGED, UNMANAGED, UNMANAGED, UNMANAGED));
        assertEquals("allowed", check(HOME, HOME, HOME, HOME));
        assertEquals("allowed", check(OUTPOST, OUTPOST, OUTPOST, OUTPOST));
        // Only the source differs, and that single mismatched slot is enough to refuse.
        assertEquals("Courier work crosses a district boundary", check(HOME, HOME, OUTPOST, HOME));
        assertEquals("Courier work crosses a district boundary", check(OUTPOST, OUTPOST, OUTPOST, HOME));
        // Same colony and empty id, but a different dimension, which also counts as a crossing.
        assertEquals("Courier work crosses a district boundary", check(HOME, HOME, HOME, active(new District(Level.NETHER, 1, Optional.empty()))));
        // A managed courier may not touch an unmanaged endpoint, wherever it is in the list.
        assertEquals("Missing courier district identity", check(HOME, HOME, HOME, UNMANAGED));
        // The unmanaged endpoint sits in the work slot here and in the target slot in the case
        // above. Both give the same reason.
        assertEquals("Missing courier district identity", check(UNMANAGED, HOME, HOME, HOME));
    }

    @Test void blockedUnresolvedAndMalformedEndpointsRefuseWork() {
        Endpoint blocked = new Endpoint(Status.BLOCKED, Optional.empty(), "Outpost is not active");
        // A blocked endpoint's own non-blank message is passed through as the reason.
        assertEquals("Outpost is not active", check(HOME, HOME, blocked, HOME));
        // A blocked endpoint refuses work even when every other endpoint is unmanaged.
        assertEquals("Outpost is not active", check(UNMANAGED, UNMANAGED, UNMANAGED, blocked));
        // A message of one space is treated as absent, and the generic reason is used instead.
        assertEquals("Courier endpoint blocked", check(HOME, new Endpoint(Status.BLOCKED, Optional.empty(), " "), HOME, HOME));
        assertEquals("Unresolved courier endpoint", check(HOME, HOME, null, HOME));
        // The store has a null status and the target is blocked. The expected reason is the
        // unresolved one, not the blocked target's message.
        assertEquals("Unresolved courier endpoint", check(HOME, new Endpoint(null, Optional.empty(), ""), HOME, blocked));
        // A null Optional, as opposed to an empty one, is reported as a missing district rather
        // than an invalid one.
        assertEquals("Missing courier district identity", check(HOME, new Endpoint(Status.ACTIVE, null, ""), HOME, HOME));
        // Colony id 0 is rejected, while 1 is accepted by every other case here.
        assertEquals("Invalid courier district identity", check(HOME, HOME, active(new District(Level.OVERWORLD, 0, Optional.empty())), HOME));
        assertEquals("Invalid courier district identity", check(active(new District(null, 1, Optional.empty())), HOME, HOME, HOME));
        assertEquals("Invalid courier district identity", check(HOME, active(new District(Level.OVERWORLD, 1, null)), HOME, HOME));
    }
}
