/*
 * Checks SurveyRecord's life cycle, PREPARING to SEARCHING to RETURNING to COMPLETE. Cancelling is
 * allowed from preparing but not from searching, and recovery can be entered once from an active
 * record. It also covers the 32-candidate search budget and the arguments that create rejects.
 */
package dev.valralin.surveyor;

import static dev.valralin.surveyor.SurveyRecord.State.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class SurveyRecordTest {
    private static final ResourceLocation OAK = ResourceLocation.withDefaultNamespace("oak_log");
    /**
     * JUnit builds a new test instance for each test method, so every test starts from a fresh
     * preparing record.
     */
    private final SurveyRecord preparing = SurveyRecord.create(UUID.randomUUID(), 1, UUID.randomUUID(), new BlockPos(0, 64, 12), 1, UUID.randomUUID(), OAK);

    /**
     * Each state step adds one to the revision: searching 1, returning 2, complete 3.
     */
    @Test void movesOnlyForwardThroughSearchAndReturn() {
        assertTrue(preparing.active());
        assertThrows(IllegalStateException.class, () -> preparing.next(RETURNING));
        SurveyRecord searching = preparing.next(SEARCHING);
        assertEquals(1, searching.revision());
        assertThrows(IllegalStateException.class, () -> searching.next(COMPLETE)); // the explorer must come back first
        assertThrows(IllegalStateException.class, () -> searching.next(CANCELLED));
        SurveyRecord done = searching.next(RETURNING).next(COMPLETE);
        assertEquals(3, done.revision());
        assertFalse(done.active());
        // A completed record refuses every state, COMPLETE itself included.
        for (SurveyRecord.State any : SurveyRecord.State.values()) assertThrows(IllegalStateException.class, () -> done.next(any));
        assertFalse(preparing.next(CANCELLED).active());
    }

    @Test void recoveryIsReachedOnceFromAnActiveSurveyAndHoldsIt() {
        assertEquals(RECOVERY_REQUIRED, preparing.next(RECOVERY_REQUIRED).state());
        SurveyRecord stuck = preparing.next(SEARCHING).next(RETURNING).next(RECOVERY_REQUIRED);
        // Recovery keeps the record active, unlike COMPLETE and CANCELLED.
        assertTrue(stuck.active()); // still blocks the colony's next expedition
        assertThrows(IllegalStateException.class, () -> stuck.next(RECOVERY_REQUIRED));
        assertThrows(IllegalStateException.class, () -> stuck.next(COMPLETE));
    }

    /**
     * advanceCandidate works only while SEARCHING and adds one to both inspected and revision. The
     * move to SEARCHING gives revision 1, 32 advances give 33, and a 33rd advance is refused.
     */
    @Test void theSearchBudgetIsThirtyTwoCandidatesWhileSearching() {
        assertThrows(IllegalStateException.class, preparing::advanceCandidate);
        SurveyRecord r = preparing.next(SEARCHING);
        for (int i = 0; i < 32; i++) r = r.advanceCandidate();
        assertEquals(32, r.inspected());
        assertEquals(33, r.revision());
        assertThrows(IllegalStateException.class, r::advanceCandidate);
        assertThrows(IllegalStateException.class, preparing.next(SEARCHING).next(RETURNING)::advanceCandidate);
    }

    @Test void onlySurveyableTargetsOfARealColony() {
        // Stone is refused as a target, and 0 is refused in the second argument, where the other
        // calls pass 1.
        assertThrows(IllegalArgumentException.class, () -> SurveyRecord.create(UUID.randomUUID(), 1, UUID.randomUUID(), BlockPos.ZERO, 1,
            UUID.randomUUID(), ResourceLocation.withDefaultNamespace("stone")));
        assertThrows(IllegalArgumentException.class, () -> SurveyRecord.create(UUID.randomUUID(), 0, UUID.randomUUID(), BlockPos.ZERO, 1,
            UUID.randomUUID(), OAK));
    }
}
