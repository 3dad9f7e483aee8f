/*
 * Moves an approved remote development from PROPOSED through CLAIMING to STAGING by claiming each
 * planned chunk for its colony, and later restores those claims. commit rechecks the reviewed
 * proposal, enters CLAIMING, starts the claim journal and hands off to reconcile; reconcileColony
 * also runs reconcile for each eligible development of a colony. Changed ownership, the world
 * border or a claim by another colony sends the development to RECOVERY_NEEDED, while unloaded
 * terrain only blocks. Development data is checkpointed before and after the claiming pass and
 * after each transition.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.util.ChunkDataHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Commit and recovery of approved remote claims. */
public final class RemoteClaimService {
    private RemoteClaimService() {}

    /**
     * Approval holds only for the exact revision reviewed while still PROPOSED. The site is then
     * re-planned and must show no blockers and the same fingerprint as the reviewed draft.
     */
    public static RemoteModels.StepResult commit(ServerLevel level, UUID id, long revision) {
        var data = RemoteDevelopmentData.get(level);
        var r = data.find(id).orElse(null);
        if (r == null || r.revision() != revision || r.phase() != RemoteModels.Phase.PROPOSED) {
            return blocked("Review changed; approve the current proposal");
        }
        var fresh = RemoteSitePlanner.refresh(level, r.owner(), r.draft());
        if (!fresh.blockers().isEmpty()) {
            return new RemoteModels.StepResult("Review required", fresh.blockers(), false);
        }
        if (!fresh.fingerprint().equals(r.draft().fingerprint())) {
            return blocked("Site or blueprints changed; review again");
        }
        // The phase change and the claim journal are checkpointed before any chunk is claimed, so
        // reconcile, which requires the journal, can resume an interrupted claim.
        data.transition(id, revision, RemoteModels.Phase.CLAIMING);
        data.beginClaims(id);
        data.checkpoint(level);
        return reconcile(level, id);
    }

    public static RemoteModels.StepResult reconcile(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var r = data.find(id).orElse(null);
        if (r == null || !data.hasClaimJournal(id) || r.phase() == RemoteModels.Phase.CANCELLED
                || r.phase() == RemoteModels.Phase.PROPOSED) {
            return blocked("No approved remote claim journal");
        }
        var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
        if (!(colony instanceof Colony nativeColony) || !r.owner().equals(colony.getPermissions().getOwner())) {
            return recovery(level, data, r, "Colony ownership changed");
        }
        // Any chunk missing from the confirmed set, or not owned by this colony in native claim
        // data, forces a claiming pass.
        var needsReconcile = !data.confirmedClaims(id).containsAll(r.draft().chunks());
        for (ChunkPos chunk : r.draft().chunks()) {
            if (!level.hasChunk(chunk.x, chunk.z)) {
                return blocked("Approved terrain is not loaded");
            }
            // Both the chunk's minimum corner and the corner offset by 15 on x and z must lie
            // inside the border, so the whole 16 by 16 chunk is covered.
            if (!level.getWorldBorder().isWithinBounds(chunk.getWorldPosition())
                    || !level.getWorldBorder().isWithinBounds(chunk.getWorldPosition().offset(15, 0, 15))) {
                return recovery(level, data, r, "World border changed");
            }
            var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
            // Owner id 0 counts as unclaimed; any other colony id sends the development to
            // recovery.
            if (claim != null && claim.getOwningColony() != 0 && claim.getOwningColony() != colony.getID()) {
                return recovery(level, data, r, "Approved land now belongs to another colony");
            }
            if (claim == null || claim.getOwningColony() != colony.getID()) {
                needsReconcile = true;
            }
        }
        // Returns early when every chunk is confirmed and owned and the phase is already past
        // CLAIMING.
        if (!needsReconcile && r.phase() != RemoteModels.Phase.CLAIMING) {
            return new RemoteModels.StepResult("Remote land reserved", List.of(), false);
        }
        boolean changed = false;
        try {
            data.checkpoint(level);
            for (ChunkPos chunk : r.draft().chunks()) {
                var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
                if (claim == null || claim.getOwningColony() != colony.getID()) {
                    // Claim the chunk natively, then verify that the claim took effect.
                    ChunkDataHelper.tryClaim(level, chunk.getWorldPosition(), true, nativeColony, false);
                    claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
                    if (claim == null || claim.getOwningColony() != colony.getID()) {
                        throw new IllegalStateException("Native claim was not established");
                    }
                    changed = true;
                }
                // Chunks that were already owned are confirmed too, so the journal catches up on
                // them.
                data.confirmClaim(id, chunk);
            }
            data.checkpoint(level);
            // Only a development still in CLAIMING advances to STAGING; in later phases this pass
            // just restores claims.
            if (r.phase() == RemoteModels.Phase.CLAIMING) {
                data.transition(id, r.revision(), RemoteModels.Phase.STAGING);
                data.checkpoint(level);
                changed = true;
            }
            return new RemoteModels.StepResult("Remote land reserved", List.of(), changed);
        } catch (RuntimeException failure) {
            // Any runtime failure, including the verification throw above, goes to recovery with
            // its message, using the record reread after the transitions made so far.
            return recovery(level, data, data.find(id).orElseThrow(), "Claim interrupted: " + failure.getMessage());
        }
    }

    /**
     * Reruns reconcile for every development of this colony that is neither cancelled nor
     * proposed. A colony with no world, or a level with no development data, is left alone.
     */
    public static void reconcileColony(Colony colony) {
        var level = colony.getWorld();
        if (level == null) {
            return;
        }
        var existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) {
            return;
        }
        for (var r : existing.orElseThrow().all()) {
            if (r.draft().request().colonyId() == colony.getID()
                    && r.phase() != RemoteModels.Phase.CANCELLED
                    && r.phase() != RemoteModels.Phase.PROPOSED) {
                reconcile(level, r.id());
            }
        }
    }

    private static RemoteModels.StepResult recovery(ServerLevel level,
                                                   RemoteDevelopmentData data,
                                                   RemoteModels.Development r,
                                                   String message) {
        // The transition and checkpoint happen once; a development already in recovery just
        // receives the blocked result.
        if (r.phase() != RemoteModels.Phase.RECOVERY_NEEDED) {
            data.transition(r.id(), r.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            data.checkpoint(level);
        }
        return blocked(message);
    }

    private static RemoteModels.StepResult blocked(String why) {
        return new RemoteModels.StepResult("Claim blocked", List.of(why), false);
    }
}
