/*
 * Exercises GatheringRecord as a state machine in which tick, transition, returning and message
 * each hand back a record instead of changing the old one, which is why gathering is reused after
 * a record is derived from it. It checks the countdown from the offer's ticks, the revision
 * counter, the repeat flag and which transitions are refused.
 */
package dev.valralin.surveyor;

import static dev.valralin.surveyor.GatheringRecord.State.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class GatheringRecordTest {
    private static final ResourceLocation OAK = ResourceLocation.withDefaultNamespace("oak_log");
    private static final GatheringOffer OFFER = GatheringCatalog.find(OAK).orElseThrow();

    private static GatheringRecord create(GatheringOffer offer, boolean repeat) {
        // Fills the remaining create arguments with random ids and fixed values, so only the offer
        // and the repeat flag vary between calls.
        return GatheringRecord.create(UUID.randomUUID(), 1, UUID.randomUUID(), new BlockPos(0, 64, 12), 1, UUID.randomUUID(), UUID.randomUUID(), offer, repeat);
    }

    /**
     * The revision moves only on state changes: 0 while preparing, 1 on GATHERING, then 2 when the
     * 6000th tick brings remaining to 0 and turns the record to RETURNING. Ticking is refused
     * outside GATHERING.
     */
    @Test void countsDownTheOfferAndTurnsHomeOnTheLastTick() {
        GatheringRecord preparing = create(OFFER, true);
        assertEquals(6000, preparing.remaining());
        assertThrows(IllegalStateException.class, preparing::tick);
        GatheringRecord r = preparing.transition(GATHERING, "Gathering resources");
        assertEquals(1, r.revision());
        assertTrue(r.repeat());
        r = r.tick();
        assertEquals(5999, r.remaining());
        assertEquals(1, r.revision()); // the countdown does not advance the revision
        while (r.state() == GATHERING) r = r.tick();
        assertEquals(RETURNING, r.state());
        assertEquals(0, r.remaining());
        assertEquals(2, r.revision());
        assertTrue(r.repeat());
        assertThrows(IllegalStateException.class, r::tick);
        // Completing clears repeat, and a finished record refuses both recovery and a late recall.
        GatheringRecord done = r.transition(COMPLETE, "Expedition complete");
        assertFalse(done.active());
        assertFalse(done.repeat());
        assertThrows(IllegalStateException.class, () -> done.transition(RECOVERY_REQUIRED, "late"));
        assertThrows(IllegalStateException.class, () -> done.returning("late"));
    }

    /**
     * A recall is accepted only while GATHERING. It clears repeat and leaves remaining at the full
     * 6000, so nothing counts as earned, and recalling again returns the same instance.
     */
    @Test void aRecallStopsRepeatingAndOnlyReachesAnExplorerInTheField() {
        GatheringRecord preparing = create(OFFER, true);
        assertThrows(IllegalStateException.class, () -> preparing.returning("Recalled"));
        GatheringRecord gathering = preparing.transition(GATHERING, "Gathering resources");
        assertThrows(IllegalStateException.class, () -> gathering.transition(COMPLETE, "early")); // must return first
        GatheringRecord recalled = gathering.returning("Recalled");
        assertEquals(RETURNING, recalled.state());
        assertFalse(recalled.repeat());
        assertEquals(6000, recalled.remaining()); // nothing earned
        assertSame(recalled, recalled.returning("Recalled"));
        // Recovery also clears repeat, and from then on it refuses a recall or a second recovery.
        GatheringRecord stuck = gathering.transition(RECOVERY_REQUIRED, "Recovery required");
        assertFalse(stuck.repeat());
        assertThrows(IllegalStateException.class, () -> stuck.returning("Recalled"));
        assertThrows(IllegalStateException.class, () -> stuck.transition(RECOVERY_REQUIRED, "again"));
        // A message equal to the current status returns the same object, while a new text adds
        // exactly one to the revision.
        assertSame(gathering, gathering.message(gathering.status()));
        assertEquals(gathering.revision() + 1, gathering.message("Paused").revision());
    }

    @Test void onlyTheCatalogsOwnOfferIsAccepted() {
        // Create rejects an offer that differs from the catalog's (8 instead of 16), and the
        // GatheringOffer constructor itself rejects 3000 ticks.
        assertThrows(IllegalArgumentException.class, () -> create(new GatheringOffer(OAK, 8, 6000, 2, SurveyResource.Tool.AXE, 16), false));
        assertThrows(IllegalArgumentException.class, () -> new GatheringOffer(OAK, 16, 3000, 2, SurveyResource.Tool.AXE, 16));
    }
}
