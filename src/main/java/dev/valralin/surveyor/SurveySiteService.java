/*
 * Advances one survey's site search by a single step on each call and reports whether the search
 * is complete. If no search is saved yet, it starts one from the recorded sample source.
 * Unsupported targets and candidates whose 7×7 chunk footprint crosses the world border are
 * rejected. Otherwise the footprint is loaded through SurveyTickets, the median surface height of
 * a 5×5 grid is taken, and RemoteSitePlanner inspects a site request built around the candidate.
 * Each outcome is written to SurveySavedData and checkpointed, and the chunk lease is released.
 */
package dev.valralin.surveyor;

import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.ProductionProfile;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteSitePlanner;
import dev.valralin.remote.SurveyOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class SurveySiteService {
    private SurveySiteService() {}

    /**
     * Returns true once the stored search is complete, and false when it must be called again on a
     * later tick, for example while chunks are still loading or two leases already run on the
     * server.
     */
    public static boolean advance(ServerLevel level, SurveyRecord record) {
        var saved = SurveySavedData.get(level);
        var existing = saved.siteSearch(record.id());
        // A new search first releases any lease still held under this survey id, because
        // SurveyTickets.open throws when the id already holds a different footprint.
        if (existing.isEmpty()) {
            SurveyTickets.release(level, record.id());
            saved.writeSiteSearch(record.id(), SurveySiteSearch.start(saved.samples(record.id()).source()));
            saved.checkpoint(level);
        }
        var search = saved.siteSearch(record.id()).orElseThrow();
        if (search.complete()) return true;

        ProductionProfile profile;
        try {
            // forTarget signals an unsupported target with IllegalArgumentException, which is
            // turned into a recorded rejection instead of escaping to the caller.
            profile = ProductionProfile.forTarget(record.target());
        } catch (IllegalArgumentException unsupported) {
            return rejected(level, record, search, "Samples available; renewable production is not supported for this item");
        }

        var origin = search.candidate();
        var center = new ChunkPos(origin);
        var chunks = new HashSet<ChunkPos>();
        // The footprint is the 7×7 chunks around the candidate's chunk, 49 in all, which is the
        // largest set SurveyTickets.open accepts. Both corners of each chunk are checked before
        // any ticket is opened.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            var chunk = new ChunkPos(center.x + x, center.z + z);
            if (!level.getWorldBorder().isWithinBounds(chunk.getMinBlockX(), chunk.getMinBlockZ())
                || !level.getWorldBorder().isWithinBounds(chunk.getMaxBlockX(), chunk.getMaxBlockZ())) {
                return rejected(level, record, search, "Candidate crosses the world border");
            }
            chunks.add(chunk);
        }
        // Checking the server-wide cap of two here lets a busy server return false and retry
        // later, where open would throw IllegalStateException. An id that already holds a lease
        // skips the check.
        if (!SurveyTickets.isOpen(level, record.id()) && SurveyTickets.active(level) >= 2) return false;
        SurveyTickets.open(level, record.id(), chunks);
        SurveyTickets.advance(level, record.id());
        // Each advance call requests at most one chunk per server tick, so ready can turn true
        // only after all 49 chunks were requested on 49 different ticks.
        if (!SurveyTickets.ready(level, record.id())) return false;

        var heights = new ArrayList<Integer>();
        // Samples 25 surface heights, ignoring leaves, on a 5×5 grid spaced 12 blocks apart from
        // -24 to +24 around the origin.
        for (int x = -24; x <= 24; x += 12) for (int z = -24; z <= 24; z += 12) {
            heights.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX() + x, origin.getZ() + z));
        }
        // After sorting, index 25 / 2 = 12 holds the median, so a few spikes or pits in the grid
        // do not move the chosen floor.
        Collections.sort(heights); var floor = heights.get(heights.size() / 2);
        var best = new BlockPos(origin.getX(), floor, origin.getZ());
        // The area runs from 48 blocks below to 63 blocks above the centre chunk's minimum X and
        // Z, which is 112 blocks or 7 chunks each way. It matches the loaded footprint exactly and
        // spans the full build height.
        var area = new BoundingBox(center.getMinBlockX() - 48, level.getMinBuildHeight(), center.getMinBlockZ() - 48, center.getMinBlockX() + 63, level.getMaxBuildHeight() - 1, center.getMinBlockZ() + 63);
        var candidate = new RemoteModels.SiteRequest(record.colony(), "Survey candidate", best, area, record.hut(), List.of(), 0, 5,
            new RemoteModels.Budget(Map.of(), Map.of()), FoundingRoster.Policy.RESOURCE_FOUR_V2,
            Optional.of(new SurveyOrigin(record.id(), search.source(), profile)));
        var review = RemoteSitePlanner.inspectCandidate(level, record.owner(), candidate);
        // A suitable review stores the chosen position; otherwise the planner's blockers, joined
        // with "; ", become the reason. Completion is decided by SurveySiteSearch.checked, so the
        // result is read back from saved data.
        saved.writeSiteSearch(record.id(), search.checked(review.suitable() ? Optional.of(best) : Optional.empty(),
            review.suitable() ? "Terrain suitable; founding requires a fresh review" : String.join("; ", review.blockers())));
        saved.checkpoint(level);
        SurveyTickets.release(level, record.id());
        return saved.siteSearch(record.id()).orElseThrow().complete();
    }

    /**
     * Stores a rejection with no chosen site, checkpoints, frees any chunk lease and reports
     * completion from the stored state, mirroring the end of advance.
     */
    private static boolean rejected(ServerLevel level, SurveyRecord record, SurveySiteSearch search, String reason) {
        var saved = SurveySavedData.get(level);
        saved.writeSiteSearch(record.id(), search.checked(Optional.empty(), reason));
        saved.checkpoint(level); SurveyTickets.release(level, record.id());
        return saved.siteSearch(record.id()).orElseThrow().complete();
    }
}
