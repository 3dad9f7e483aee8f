/*
 * Drives MayorProposals, a ledger of upgrade reviews keyed by id, through propose, decide,
 * complete and a save and load round trip. A review starts PROPOSED at revision 0, with a target
 * one above the hut's level. Approving or rejecting it raises the revision to 1, and completing an
 * approved one raises it to 2. Every decide must name the revision the caller last saw. JUnit
 * builds a fresh instance for each test, so each test gets its own ledger and UUIDs.
 */
package dev.valralin.mayor;

import static org.junit.jupiter.api.Assertions.*;

import dev.valralin.mayor.MayorProposals.State;
import dev.valralin.remote.RemoteModels.ItemKey;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MayorProposalsTest {
    private static final ItemKey LOG = new ItemKey(new ItemStack(Items.OAK_LOG));
    /**
     * HASH is 64 lowercase hex characters, a shape propose accepts; the plain phrase "not a hash"
     * is refused below.
     */
    private static final String HASH = "ab".repeat(32), PATH = "fundamentals/citizen2.blueprint";
    private final UUID settlement = UUID.randomUUID(), owner = UUID.randomUUID(), hut = UUID.randomUUID(), other = UUID.randomUUID();
    private final MayorProposals ledger = new MayorProposals();

    @Test void aReviewIsKeptUntilDecidedOnceByItsOwnerAtItsRevision() {
        var review = ledger.propose(settlement, owner, hut, 1, PATH, HASH, Map.of(LOG, 3));
        assertEquals(State.PROPOSED, review.state());
        assertEquals(0, review.revision());
        // The target is the given level plus one, so level 1 gives 2.
        assertEquals(2, review.target());
        // The Mayor preparing the same review again keeps it; a changed one is refused, not overwritten.
        assertSame(review, ledger.propose(settlement, owner, hut, 1, PATH, HASH, Map.of(LOG, 3)));
        // The same settlement, hut, level and file with 4 logs instead of 3 is a conflict and
        // throws.
        assertThrows(IllegalArgumentException.class, () -> ledger.propose(settlement, owner, hut, 1, PATH, HASH, Map.of(LOG, 4)));
        // The stored cost stays the first one, 3 logs.
        assertEquals(Map.of(LOG, 3), ledger.entries().get(review.id()).cost());

        assertThrows(SecurityException.class, () -> ledger.decide(other, review.id(), 0, true));
        // Revision 1 is ahead of the stored 0, so the decision is refused as stale.
        var stale = assertThrows(IllegalArgumentException.class, () -> ledger.decide(owner, review.id(), 1, true));
        assertEquals("Upgrade review changed; refresh first", stale.getMessage());
        // Only an approved review can be completed; on a PROPOSED one the call throws and the
        // state stays unchanged.
        assertThrows(IllegalArgumentException.class, () -> ledger.complete(review.id()));
        assertEquals(State.PROPOSED, ledger.entries().get(review.id()).state());

        var approved = ledger.decide(owner, review.id(), 0, true);
        assertEquals(State.APPROVED, approved.state());
        // Approval raises the revision from 0 to 1.
        assertEquals(1, approved.revision());
        // Deciding again, even at the new revision, is refused: a decision is final.
        assertThrows(IllegalArgumentException.class, () -> ledger.decide(owner, review.id(), 1, false));
        ledger.complete(review.id());
        // Fields in order are id, settlement, owner, hut, level 1, target 2, path, hash, cost,
        // state and revision. Completion changes only the state and the revision, which becomes 2.
        assertEquals(new MayorProposals.Entry(review.id(), settlement, owner, hut, 1, 2, PATH, HASH, Map.of(LOG, 3), State.COMPLETE, 2),
            ledger.entries().get(review.id()));
    }

    @Test void aRejectedReviewCannotBeCompletedAndLevelsStopAtFive() {
        var rejected = ledger.decide(owner, ledger.propose(settlement, owner, hut, 2, PATH, HASH, Map.of()).id(), 0, false);
        assertEquals(State.REJECTED, rejected.state());
        assertThrows(IllegalArgumentException.class, () -> ledger.complete(rejected.id()));
        // Proposing from level 5, which would target 6, is refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.propose(settlement, owner, hut, 5, PATH, HASH, Map.of()));
        // The other hut is used so that the refusal comes from the malformed hash, not from the
        // review already held for hut.
        assertThrows(IllegalArgumentException.class, () -> ledger.propose(settlement, owner, other, 1, PATH, "not a hash", Map.of()));
        // An unknown id is an argument error, not a security one.
        assertThrows(IllegalArgumentException.class, () -> ledger.decide(owner, UUID.randomUUID(), 0, true));
    }

    @Test void decisionsSurviveSaveAndLoad() {
        var approved = ledger.decide(owner, ledger.propose(settlement, owner, hut, 1, PATH, HASH, Map.of(LOG, 3)).id(), 0, true);
        var pending = ledger.propose(settlement, owner, other, 3, PATH, HASH, Map.of(LOG, 7));
        // Writes the ledger into a fresh tag and reads it back into a new ledger. The approved
        // entry at revision 1 and the pending one at revision 0 must come back equal.
        var loaded = MayorProposals.load(ledger.save(new CompoundTag(), RegistryAccess.BUILTIN), RegistryAccess.BUILTIN);
        assertEquals(Map.of(approved.id(), approved, pending.id(), pending), loaded.entries());
        // A second save fills a separate tag to alter, so the ledger itself is left as it was.
        var bad = ledger.save(new CompoundTag(), RegistryAccess.BUILTIN);
        bad.getList("proposals", Tag.TAG_COMPOUND).getCompound(0).putLong("revision", 0); // approved at revision 0 is not a saved state
        assertThrows(IllegalArgumentException.class, () -> MayorProposals.load(bad, RegistryAccess.BUILTIN));
    }
}
