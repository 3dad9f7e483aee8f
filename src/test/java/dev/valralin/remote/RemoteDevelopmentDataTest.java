/*
 * Checks RemoteDevelopmentData directly and inside a host. Directly, transition takes an id, the
 * expected revision and a target phase, and it refuses stale revisions, skipped or backward
 * phases, overlapping land, reused founders, a second development of one owner and unresolved
 * blockers. The one shared data instance carries state from step to step, so the order of the
 * steps matters. In the host, a founding's saved data loads back equal, an entry rewritten as an
 * unfinished intent loads as needing recovery, and loading for another dimension is refused.
 */
package dev.valralin.remote;

import static dev.valralin.remote.RemoteModels.Phase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.structurize.api.RotationMirror;

import host.ExampleHost;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

class RemoteDevelopmentDataTest {
    private static final String HASH = "ab".repeat(32);
    /**
     * Every proposal in a test goes into this one overworld store, so conflicts between them are
     * detected.
     */
    private final RemoteDevelopmentData data = new RemoteDevelopmentData(Level.OVERWORLD);
    private final UUID owner = UUID.randomUUID();

    /** Creates a proposal on the 7x7 chunks around chunk (cx, 0), founded by the given citizens of colony 1. */
    private RemoteModels.Development proposal(UUID owner, int cx, List<Integer> citizens, List<String> blockers) {
        UUID id = UUID.randomUUID();
        int x = cx * 16;
        var chunks = new HashSet<ChunkPos>();
        // The 7x7 = 49 chunks around (cx, 0). Sites whose cx values differ by 6 or less share
        // chunks; for example, 30 covers 27..33 and 33 covers 30..36.
        for (int c = cx - 3; c <= cx + 3; c++) for (int z = -3; z <= 3; z++) chunks.add(new ChunkPos(c, z));
        // A single builder plan anchored 32 blocks west of the centre, inside a 3x2x3 box.
        var builder = new RemoteModels.BuildingPlan(UUID.randomUUID(), "builder", new BlockPos(x - 32, 65, -24), "Arcology Horizons",
            "fundamentals/builder1.blueprint", HASH, RotationMirror.NONE, new BoundingBox(x - 33, 64, -25, x - 31, 65, -23), 1);
        // The allowed area runs from 48 blocks below to 63 above the centre on x, over z −48..63
        // and y −64..319. The first citizen fills the Mayor slot.
        var request = new RemoteModels.SiteRequest(1, "Pinewood", new BlockPos(x, 64, 0), new BoundingBox(x - 48, -64, -48, x + 63, 319, 63),
            new BlockPos(8, 64, 0), citizens, citizens.getFirst(), 1, new RemoteModels.Budget(Map.of(), Map.of()));
        // Starts in PROPOSED at revision 0, so the first transition must pass 0.
        var development = new RemoteModels.Development(id, owner, new RemoteModels.SiteDraft(id, request, chunks, List.of(builder), HASH, blockers),
            RemoteModels.Mode.APPROVAL, PROPOSED, 0L);
        data.create(development);
        return development;
    }

    private String refused(UUID id, long revision, RemoteModels.Phase phase) {
        // transition must throw IllegalArgumentException, and its message names the rule that
        // refused.
        return assertThrows(IllegalArgumentException.class, () -> data.transition(id, revision, phase)).getMessage();
    }

    @Test void aDevelopmentMovesOnlyByItsCurrentRevisionThroughApprovedPhasesWithinItsOwnersLimits() {
        var first = proposal(owner, 30, List.of(1, 2, 3, 4), List.of());
        assertThrows(IllegalArgumentException.class, () -> data.create(first));
        // Revision 1 does not match the current 0.
        assertEquals("Stale or missing development", refused(first.id(), 1, CLAIMING));
        // STAGING cannot be reached straight from PROPOSED. The successful CLAIMING below raises
        // the revision to 1.
        assertEquals("Proposal must be approved before activation", refused(first.id(), 0, STAGING));
        assertEquals(1, data.transition(first.id(), 0, CLAIMING).revision());
        assertEquals("Invalid phase transition", refused(first.id(), 1, CLAIMING));
        assertEquals("Invalid phase transition", refused(first.id(), 1, PROPOSED));
        // Once past PROPOSED, the development can no longer be discarded.
        assertThrows(IllegalArgumentException.class, () -> data.discardUnapproved(first.id()));
        assertEquals(STAGING, data.transition(first.id(), 1, STAGING).phase());

        // Another site of the same owner: not on the same land, not with the same founders, not two developing at once.
        assertEquals("Remote footprints overlap", refused(proposal(owner, 33, List.of(6, 7, 8, 9), List.of()).id(), 0, CLAIMING));
        // Citizen 4 already founds the first site.
        assertEquals("Citizen already allocated remotely", refused(proposal(owner, 60, List.of(4, 5, 6, 7), List.of()).id(), 0, CLAIMING));
        var later = proposal(owner, 90, List.of(10, 11, 12, 13), List.of());
        // This site's land and founders are separate, but the first site of the same owner is
        // still STAGING.
        assertEquals("Owner remote settlement limit reached", refused(later.id(), 0, CLAIMING));
        // Once the first site is OPERATING at revision 2, the same owner's later site may claim.
        data.transition(first.id(), 2, OPERATING);
        assertEquals(CLAIMING, data.transition(later.id(), 0, CLAIMING).phase());

        // A reviewed site with blockers can only be cancelled, and a cancelled one stays so; a bare proposal may be discarded.
        var blocked = proposal(UUID.randomUUID(), 120, List.of(20, 21, 22, 23), List.of("Site overlaps existing colony claims"));
        assertEquals("Unresolved site blockers", refused(blocked.id(), 0, CLAIMING));
        // Cancelling from PROPOSED is allowed despite the blockers and raises the revision to 1.
        // From CANCELLED, even CLAIMING is invalid.
        data.transition(blocked.id(), 0, CANCELLED);
        assertEquals("Invalid phase transition", refused(blocked.id(), 1, CLAIMING));
        var idle = proposal(owner, 150, List.of(30, 31, 32, 33), List.of());
        data.discardUnapproved(idle.id());
        assertTrue(data.find(idle.id()).isEmpty());
    }

    @Test void whatAFoundingSavesLoadsBackAndAnInterruptedQueueingLoadsAsNeedingRecovery() {
        String out = ExampleHost.call(List.of("tp 480 64 0", "tp 0 64 4"), RoundTrip.class.getName());
        // Saved and loaded data agree: phase BUILDING, journey ARRIVED, 10 anchor receipts, one
        // construction entry, Mayor citizen 1. The rewritten entry loads as RECOVERY_NEEDED with
        // the revision one higher, and another dimension is refused.
        assertTrue(out.endsWith("same true, BUILDING, ARRIVED, 10 anchors, 1 queued, Mayor 1; queueing unfinished: RECOVERY_NEEDED, "
            + "revision +1; other dimension: Unsupported remote schema or dimension\n"), out);
    }

    /** Inside the host: the saved data of a founding by five citizens once its Mayor is appointed and queued the first building. */
    public static final class RoundTrip implements Callable<String> {
        @Override public String call() {
            var level = Foundings.level();
            var registries = level.registryAccess();
            var site = Foundings.approve();
            var data = RemoteDevelopmentData.get(level);
            // Ticks, at most 4000 times, until a Mayor is recorded.
            for (int t = 0; t < 4000 && data.mayor(site.id()).isEmpty(); t++) Foundings.tick(level);
            // Saves into a new tag and loads it into a separate instance, so every accessor can be
            // compared side by side.
            CompoundTag saved = data.save(new CompoundTag(), registries);
            var loaded = RemoteDevelopmentData.load(saved, registries, level.dimension());
            UUID id = site.id();
            // The item lists may come back in another order; what they hold must be the same.
            List<Object> before = List.of(data.find(id), data.journey(id), data.anchorReceipts(id), data.starterDelivery(id), data.mayor(id),
                data.construction(id), data.foundingCargo(id), data.approvedParty(id), data.confirmedClaims(id), data.bootstrapSpent(id),
                data.foundingManaged(id), data.mayorInitialized(id));
            List<Object> after = List.of(loaded.find(id), loaded.journey(id), loaded.anchorReceipts(id), loaded.starterDelivery(id), loaded.mayor(id),
                loaded.construction(id), loaded.foundingCargo(id), loaded.approvedParty(id), loaded.confirmedClaims(id), loaded.bootstrapSpent(id),
                loaded.foundingManaged(id), loaded.mayorInitialized(id));
            String out = "same " + before.equals(after) + ", " + loaded.find(id).orElseThrow().phase() + ", " + loaded.journey(id).orElseThrow().state()
                + ", " + loaded.anchorReceipts(id).size() + " anchors, " + loaded.construction(id).size() + " queued, Mayor " + loaded.mayor(id).orElseThrow().citizenId();
            // As if the server had stopped between the intent to queue the building and its native work order.
            CompoundTag interrupted = saved.copy();
            // Relies on this founding being the first saved development, and on its first
            // construction entry.
            CompoundTag build = ((ListTag) interrupted.get("developments")).getCompound(0).getList("construction", Tag.TAG_COMPOUND).getCompound(0);
            // On load, state INTENT together with order 0 counts as an unfinished queueing.
            build.putString("state", "INTENT");
            build.putInt("order", 0);
            var recovering = RemoteDevelopmentData.load(interrupted, registries, level.dimension()).find(id).orElseThrow();
            // The revision is compared with the live one; the expected +1 shows that recovery
            // moves the revision on load.
            out += "; queueing unfinished: " + recovering.phase() + ", revision +" + (recovering.revision() - data.find(id).orElseThrow().revision());
            // Loading the overworld's tag for the Nether must throw IllegalArgumentException.
            try { RemoteDevelopmentData.load(saved, registries, Level.NETHER); out += "; other dimension: loaded"; }
            catch (IllegalArgumentException e) { out += "; other dimension: " + e.getMessage(); }
            return out;
        }
    }
}
