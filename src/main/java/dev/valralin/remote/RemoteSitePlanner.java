/*
 * Decides whether a requested remote settlement site may go ahead. It returns a draft that carries
 * every blocker found and a fingerprint of the inputs and world state the review read. All public
 * entry points feed one private review: it checks colony ownership, then the 7×7 chunk footprint,
 * existing outposts, the structure pack's building plan, the ground under and inside each
 * building, and the paths between buildings. In prepared mode the per-block terrain checks give
 * way to PreparedSite.review, which runs only once nothing else blocks. Founding-grant blockers
 * are added last and do not enter the fingerprint.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.MineColonies;

import dev.valralin.integration.ArcologyCatalog;
import dev.valralin.menu.SupplyMenuService;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class RemoteSitePlanner {
    private RemoteSitePlanner() {
    }
    /**
     * Result of a candidate inspection: suitable is true exactly when no blocker was found, and
     * clearBlocks and fillBlocks come from the prepared terrain, or 0 when no preparation was
     * produced.
     */
    public record TerrainReview(boolean suitable, List<String> blockers, int clearBlocks, int fillBlocks) {
        public TerrainReview {
            // List.copyOf makes the stored blockers immutable and rejects null entries.
            blockers = List.copyOf(blockers);
        }
    }

    /**
     * Only survey-backed requests qualify. The review runs prepared and inspection-only, so
     * evidence is verified for inspection and the construction refusal and founding-grant check
     * are skipped.
     */
    public static TerrainReview inspectCandidate(ServerLevel level, UUID owner, RemoteModels.SiteRequest request) {
        if (request.surveyOrigin().isEmpty()) {
            throw new IllegalArgumentException("Candidate inspection needs survey evidence");
        }
        var draft = review(level, owner, request, true, true);
        return new TerrainReview(draft.blockers().isEmpty(), draft.blockers(), draft.preparation().map(p -> p.terrain().clearRequired()).orElse(0), draft.preparation().map(p -> p.terrain().dirtRequired()).orElse(0));
    }

    public static RemoteModels.SiteDraft review(
            ServerPlayer actor,
            RemoteModels.SiteRequest request
    ) {
        // Runs the menu service's ownership check for the acting player and the requested colony
        // before any world inspection.
        SupplyMenuService.owned(actor, request.colonyId());
        return review(actor.serverLevel(), actor.getUUID(), request);
    }

    public static RemoteModels.SiteDraft review(
            ServerLevel level,
            java.util.UUID ownerId,
            RemoteModels.SiteRequest request
    ) {
        // Unprepared review: terrain is judged block by block against the current world.
        return review(level, ownerId, request, false);
    }

    public static RemoteModels.SiteDraft reviewPrepared(
            ServerLevel level,
            java.util.UUID ownerId,
            RemoteModels.SiteRequest request
    ) {
        // Prepared review: the per-block terrain checks are replaced by PreparedSite.review, which
        // runs only after every other check has passed.
        return review(level, ownerId, request, true);
    }

    public static RemoteModels.SiteDraft refresh(ServerLevel level, java.util.UUID ownerId, RemoteModels.SiteDraft draft) {
        // Reviews the stored request again in the mode the draft was made in. The result carries a
        // new proposal UUID, because every review draws one.
        return review(level, ownerId, draft.request(), draft.preparation().isPresent());
    }

    private static RemoteModels.SiteDraft review(
            ServerLevel level,
            java.util.UUID ownerId,
            RemoteModels.SiteRequest request,
            boolean prepare
    ) {
        return review(level, ownerId, request, prepare, false);
    }

    private static RemoteModels.SiteDraft review(
            ServerLevel level,
            java.util.UUID ownerId,
            RemoteModels.SiteRequest request,
            boolean prepare,
            boolean inspectionOnly
    ) {
        var colony = IColonyManager.getInstance().getColonyByDimension(request.colonyId(), level.dimension());
        // Checked on every review, so an existing draft fails with a SecurityException once the
        // colony is gone from this dimension or has a different owner.
        if (colony == null || !ownerId.equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Colony ownership changed");
        }
        // A new value on each call, used to plan the buildings; the fingerprint does not include
        // it directly.
        var proposal = UUID.randomUUID();
        // LinkedHashSet keeps first-seen order and collapses repeats, so a message raised by many
        // chunks or blocks appears once.
        var blockers = new LinkedHashSet<String>();
        var chunks = new HashSet<ChunkPos>();
        List<RemoteModels.BuildingPlan> buildings = List.of();
        // Each later check appends what it read, so a change in the request, the claims, the plan
        // or the sampled blocks changes the digest.
        var fingerprint = new StringBuilder(ownerId.toString()).append(':').append(request.colonyId()).append(':').append(request.center()).append(':').append(request.allowedArea()).append(':').append(request.maxBuildingLevel());
        // The founding policy enters the fingerprint only for requests that FoundingRoster treats
        // as free.
        if (FoundingRoster.free(request)) fingerprint.append(':').append(request.foundingPolicy().name());
        request.surveyOrigin().ifPresent(origin -> {
            fingerprint.append(":SURVEY_V1:").append(origin.survey()).append(':').append(origin.source()).append(':').append(origin.profile().target());
            // Survey-bound sites may be inspected, but construction from them is refused.
            try {
                origin.verifyEvidence(level, ownerId, request.colonyId(), inspectionOnly);
            } catch (IllegalArgumentException surveyProblem) {
                blockers.add(surveyProblem.getMessage());
            }
            if (!inspectionOnly) blockers.add("Survey-bound producer construction is not yet enabled");
        });
        if (!level.dimension().equals(Level.OVERWORLD))
            blockers.add("Remote forestry is currently Overworld only");
        var center = new ChunkPos(request.center());
        var home = new ChunkPos(colony.getCenter());
        var configured = (int) MineColonies.getConfig().getServer().maxColonySize.get();
        if (configured == 0) blockers.add("Configure a finite main-colony radius before founding remote settlements");
        int radius = configured;
        boolean loaded = true;
        // The footprint is the 7×7 square of chunks around the centre chunk, 49 chunks in all.
        // Each chunk's two corners, taken at the request's Y, must lie in the allowed area and
        // inside the world border.
        for (int x = center.x - 3; x <= center.x + 3; x++) for (int z = center.z - 3; z <= center.z + 3; z++) {
            var chunk = new ChunkPos(x, z);
            chunks.add(chunk);
            var low = new BlockPos(chunk.getMinBlockX(), request.center().getY(), chunk.getMinBlockZ());
            var high = low.offset(15, 0, 15);
            if (!request.allowedArea().isInside(low) || !request.allowedArea().isInside(high)) blockers.add("Entire footprint must fit the authorized area");
            long dx = (long) x - home.x, dz = (long) z - home.z;
            // Distances are in chunks. With a radius of 10, a chunk 11 east of home gives 121 <=
            // 121 and is blocked, while one 12 away (144) passes. A radius of 0 adds its own
            // blocker above but still blocks home's chunk and the four chunks beside it.
            if (dx * dx + dz * dz <= (long) (radius + 1) * (radius + 1)) blockers.add("Choose a remote site with an unclaimed gap beyond Home's maximum radius");
            if (!level.getWorldBorder().isWithinBounds(low) || !level.getWorldBorder().isWithinBounds(high)) blockers.add("Site crosses the world border");
            // Chunks are never loaded here. An unloaded chunk clears loaded, which later skips all
            // block sampling and preparation, and it leaves no claim entry in the fingerprint.
            if (!level.hasChunk(x, z)) { loaded = false; blockers.add("Survey this terrain first; remote review does not generate or load chunks"); }
            else {
                var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
                // A missing claim record counts as owner 0, meaning unclaimed.
                int owner = claim == null ? 0 : claim.getOwningColony();
                fingerprint.append(':').append(chunk.toLong()).append('=').append(owner);
                if (owner != 0) blockers.add("Site overlaps existing colony claims");
            }
        }
        // Proposed and cancelled developments reserve no chunks; a development in any other phase
        // blocks the site if they share even one chunk.
        for (var old : RemoteDevelopmentData.get(level).all())
            if (old.phase() != RemoteModels.Phase.CANCELLED && old.phase() != RemoteModels.Phase.PROPOSED && !Collections.disjoint(old.draft().chunks(), chunks)) blockers.add("Site overlaps an approved outpost");
        // Prefer the Horizons style pack and fall back to the older Arcology pack.
        var pack = StructurePacks.getStructurePack("Arcology Horizons");
        if (pack == null) pack = StructurePacks.getStructurePack("Arcology");
        if (pack == null) blockers.add("Install the Arcology Horizons style pack");
        else {
            try {
                // A planning failure becomes a blocker and leaves buildings empty, so the building
                // checks below have nothing to walk.
                buildings = ArcologySettlementLayout.plan(proposal, request, ArcologyCatalog.inspect(pack.getPath(), level.registryAccess(), request.surveyOrigin().map(SurveyOrigin::profile).orElse(null)));
            } catch (IllegalArgumentException problem) {
                blockers.add(problem.getMessage());
            }
        }
        for (var building : buildings) {
            fingerprint.append(':').append(building.blueprint()).append(':').append(building.hash()).append(':').append(building.anchor()).append(':').append(building.upgradeVolume());
            var volume = building.upgradeVolume();
            // An else-if chain: a volume outside the allowed area, or with a corner chunk outside
            // the footprint, is not checked for height or terrain. Corner chunks come from >> 4,
            // so block x -1 maps to chunk -1.
            if (!RemoteModels.contains(request.allowedArea(), volume) || !chunks.contains(new ChunkPos(volume.minX() >> 4, volume.minZ() >> 4)) || !chunks.contains(new ChunkPos(volume.maxX() >> 4, volume.maxZ() >> 4))) blockers.add("Upgrade envelope exceeds approved footprint");
            else if (volume.minY() <= level.getMinBuildHeight() || volume.maxY() >= level.getMaxBuildHeight()) blockers.add("Building exceeds world height");
            else if (loaded && !prepare) {
                // Each column under the volume needs a dry, sturdy top face with no block entity.
                for (int x = volume.minX(); x <= volume.maxX(); x++) for (int z = volume.minZ(); z <= volume.maxZ(); z++) {
                    var floor = new BlockPos(x, volume.minY() - 1, z);
                    var state = level.getBlockState(floor);
                    fingerprint.append(Block.getId(state)).append(',');
                    if (!state.isFaceSturdy(level, floor, Direction.UP) || !state.getFluidState().isEmpty() || level.getBlockEntity(floor) != null) blockers.add("Building foundations need dry solid support");
                }
                // Every block in the volume must be air or replaceable, dry, and without a block
                // entity; each block id is appended to the fingerprint in iteration order.
                for (var position : BlockPos.betweenClosed(volume.minX(), volume.minY(), volume.minZ(), volume.maxX(), volume.maxY(), volume.maxZ())) {
                    var state = level.getBlockState(position);
                    fingerprint.append(Block.getId(state)).append(',');
                    if (!state.getFluidState().isEmpty()) blockers.add("Remove liquid hazards from the building area");
                    if (level.getBlockEntity(position) != null) blockers.add("Building area contains a protected container or block entity");
                    if (!state.isAir() && !state.canBeReplaced()) blockers.add("Starter building and upgrade space must be clear");
                }
            }
        }
        // The path area spans x -28..30 and z -5..36 around the centre at the centre's Y, 59×42 =
        // 2478 positions. It is skipped in prepared mode or when any chunk was unloaded.
        if (loaded && !prepare) for (int x = -28; x <= 30; x++) for (int z = -5; z <= 36; z++) {
            // Ground outside the buildings must offer a dry, sturdy floor with clear feet and head room.
            var position = request.center().offset(x, 0, z);
            // Positions inside a building's volume were already judged by the building checks.
            if (buildings.stream().anyMatch(building -> building.upgradeVolume().isInside(position))) continue;
            var support = position.below();
            var floor = level.getBlockState(support);
            var feet = level.getBlockState(position);
            var head = level.getBlockState(position.above());
            fingerprint.append(Block.getId(floor)).append(',').append(Block.getId(feet)).append(',').append(Block.getId(head)).append(';');
            if (!floor.isFaceSturdy(level, support, Direction.UP) || !floor.getFluidState().isEmpty() || level.getBlockEntity(support) != null || !feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty() || !feet.getCollisionShape(level, position).isEmpty() || !head.getCollisionShape(level, position.above()).isEmpty())
                blockers.add("Paths between starter buildings need dry, supported, clear access");
        }
        // The footprint always holds 49 chunks, so this blocks whenever the server's limit is
        // below 49.
        if (chunks.size() > RemoteLimits.forServer(level.getServer()).chunks()) blockers.add("Site exceeds the server's remote chunk limit");
        Optional<PreparedSite> preparation = Optional.empty();
        // Preparation runs only on a clean review of loaded terrain. Its fingerprint is folded in,
        // and a failure becomes a blocker.
        if (prepare && loaded && blockers.isEmpty()) try {
            var prepared = PreparedSite.review(level, request, buildings);
            preparation = Optional.of(prepared);
            fingerprint.append(":PREPARED_V1:").append(prepared.fingerprint());
        } catch (IllegalArgumentException problem) { blockers.add(problem.getMessage()); }
        // The fingerprint is digested through ArcologySettlementLayout.sha here, before any
        // founding-grant blocker is added.
        var draft = new RemoteModels.SiteDraft(proposal, request, chunks, buildings, ArcologySettlementLayout.sha(fingerprint.toString()), List.copyOf(blockers), preparation);
        // Inspections and requests that are not free end here, without the founding-grant check.
        if (inspectionOnly || !FoundingRoster.free(request)) return draft;
        // Free requests are also judged by FoundingGrantService against a provisional PROPOSED
        // development in APPROVAL mode. Its blockers join the list, but the fingerprint stays as
        // computed.
        blockers.addAll(FoundingGrantService.review(level, new RemoteModels.Development(proposal, ownerId, draft, RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L)).blockers());
        return new RemoteModels.SiteDraft(proposal, request, chunks, buildings, draft.fingerprint(), List.copyOf(blockers), preparation);
    }
}
