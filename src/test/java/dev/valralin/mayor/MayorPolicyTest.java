/*
 * Unit tests of MayorPolicy's decision and arithmetic, with oak logs as the only item. choose
 * ranks candidates by priority, then by operation id, and only the top one is judged: first its
 * scope, then its approval according to the mode, then its cost against the spendable map.
 * spendable and unmet are checked on small numbers, and negative or duplicate input must be
 * refused.
 */
package dev.valralin.mayor;

import static org.junit.jupiter.api.Assertions.*;

import dev.valralin.mayor.MayorPolicy.Action;
import dev.valralin.mayor.MayorPolicy.Candidate;
import dev.valralin.mayor.MayorPolicy.Priority;
import dev.valralin.remote.RemoteModels.ItemKey;
import dev.valralin.remote.RemoteModels.Mode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MayorPolicyTest {
    private static final ItemKey LOG = new ItemKey(new ItemStack(Items.OAK_LOG));
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2);

    /**
     * Zero logs gives an empty cost map; a negative count reaches Candidate, which must refuse it.
     */
    private static Candidate candidate(UUID id, Priority priority, boolean approved, boolean scope, int logs) {
        return new Candidate(id, priority, approved, scope, logs == 0 ? Map.of() : Map.of(LOG, logs));
    }

    @Test void theMostUrgentCandidateDecidesAndIsNeverSkipped() {
        assertEquals(Action.NONE, MayorPolicy.choose(Mode.AUTOMATIC, List.of(), Map.of()).action());
        // An operating shortage outranks an upgrade whatever the list order; equal priorities go by operation id.
        var d = MayorPolicy.choose(Mode.AUTOMATIC, List.of(candidate(A, Priority.UPGRADE, true, true, 0),
            candidate(B, Priority.OPERATING_SHORTAGE, true, true, 0)), Map.of());
        assertEquals(new MayorPolicy.Decision(Action.EXECUTE, B, "Ready"), d);
        // A is new UUID(0, 1) and B is new UUID(0, 2), so among equal priorities A wins even when
        // listed second.
        assertEquals(A, MayorPolicy.choose(Mode.AUTOMATIC, List.of(candidate(B, Priority.CONSTRUCTION, true, true, 0),
            candidate(A, Priority.CONSTRUCTION, true, true, 0)), Map.of()).operation());
        // A blocked top candidate blocks the plan: the cheaper, lower one is not chosen instead.
        d = MayorPolicy.choose(Mode.AUTOMATIC, List.of(candidate(A, Priority.EXPLICIT_TARGET, true, true, 10),
            candidate(B, Priority.UPGRADE, true, true, 1)), Map.of(LOG, 5));
        assertEquals(Action.BLOCKED, d.action());
        assertEquals(A, d.operation());
    }

    @Test void scopeThenApprovalThenSuppliesGateExecution() {
        // Out of scope blocks even an approved candidate, in either mode.
        assertEquals("Outside approved development limits",
            MayorPolicy.choose(Mode.AUTOMATIC, List.of(candidate(A, Priority.UPGRADE, true, false, 0)), Map.of()).reason());
        // APPROVAL mode proposes what is not yet approved, before looking at supplies; AUTOMATIC goes on.
        assertEquals(Action.PROPOSE, MayorPolicy.choose(Mode.APPROVAL, List.of(candidate(A, Priority.UPGRADE, false, true, 9)), Map.of()).action());
        assertEquals(Action.BLOCKED, MayorPolicy.choose(Mode.AUTOMATIC, List.of(candidate(A, Priority.UPGRADE, false, true, 9)), Map.of()).action());
        // Supplies: exactly the spendable amount is enough, one more is not.
        assertEquals(Action.EXECUTE, MayorPolicy.choose(Mode.APPROVAL, List.of(candidate(A, Priority.UPGRADE, true, true, 9)), Map.of(LOG, 9)).action());
        assertEquals("Needs supplies within the approved allowance and Home reserve",
            MayorPolicy.choose(Mode.APPROVAL, List.of(candidate(A, Priority.UPGRADE, true, true, 10)), Map.of(LOG, 9)).reason());
    }

    @Test void spendableKeepsReserveAndCommitmentsAndRefusesBadInput() {
        // Each case equals the first argument minus the other two, floored at zero: 10 − 4 − 3 =
        // 3, and 5 − 4 − 3 = −2 gives 0.
        assertEquals(3, MayorPolicy.spendable(10, 4, 3));
        assertEquals(0, MayorPolicy.spendable(5, 4, 3));
        // Same arithmetic: 10 − 5 − 3 = 2, and 10 − 8 − 3 = −1 gives 0.
        assertEquals(2, MayorPolicy.unmet(10, 5, 3));
        assertEquals(0, MayorPolicy.unmet(10, 8, 3));
        // A negative argument must throw rather than be floored.
        assertThrows(IllegalArgumentException.class, () -> MayorPolicy.spendable(10, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> MayorPolicy.choose(Mode.AUTOMATIC, List.of(), Map.of(LOG, -1)));
        // Two candidates with the same operation id are refused even though their priorities
        // differ.
        assertThrows(IllegalArgumentException.class, () -> MayorPolicy.choose(Mode.AUTOMATIC,
            List.of(candidate(A, Priority.UPGRADE, true, true, 0), candidate(A, Priority.CONSTRUCTION, true, true, 0)), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> candidate(A, Priority.UPGRADE, true, true, -2));
    }
}
