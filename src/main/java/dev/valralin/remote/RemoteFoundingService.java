/*
 * Runs a colony owner's founding of a remote settlement, keeping all progress in
 * RemoteDevelopmentData and checkpointing it after each durable change. approve checks ownership,
 * the revision and the Home supply hut, dry-runs the withdrawal, re-plans the site, reserves
 * grants or enables the travel party, commits claims and then escrows the merged bill. advance is
 * called repeatedly while the development is STAGING and does one step per call: escrow,
 * preparation, hut placement, grants, travel, then delivery and mayor appointment. cancel either
 * delegates to grant cancellation, parks the development in RECOVERY_NEEDED when native effects
 * exist, or refunds escrowed cargo into the original hut and releases the claims. The SOURCE tag
 * on the hut ties escrowed cargo to the hut it came from.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import com.minecolonies.core.util.ChunkDataHelper;

import dev.valralin.mayor.MayorService;
import dev.valralin.supply.NativeSupplyCheckpoint;
import dev.valralin.supply.SupplyInventoryBatch;
import dev.valralin.supply.WarehouseInventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RemoteFoundingService {
    /**
     * Key in the hut's persistent data holding a UUID for the supply source; escrow writes it and
     * reuses an existing one, and cancel refunds only into a hut that still carries the same UUID
     * as the cargo.
     */
    private static final String SOURCE = "valralin:founding_source";
    private RemoteFoundingService() { }

    /**
     * Merges four bills (placement, request supplies, construction supplies, prepared founding) by
     * summing counts per item. For example, 10 of an item from placement plus 5 from construction
     * gives 15. Math::addExact makes an overflowing total throw ArithmeticException instead of
     * wrapping. An unknown development id throws from orElseThrow, and the returned map is
     * immutable.
     */
    public static Map<RemoteModels.ItemKey, Integer> bootstrapBill(ServerLevel level, UUID development) {
        // Copies the placement bill into a HashMap so the other bills can be merged into it.
        Map<RemoteModels.ItemKey, Integer> bill = new HashMap<>(FoundingPlacement.bill(level, development));
        FoundingSupplies.bill(RemoteDevelopmentData.get(level).find(development).orElseThrow().draft().request())
                .forEach((item, count) -> bill.merge(item, count, Math::addExact));
        FoundingConstructionSupplies.bill(level, development).forEach((item, count) -> bill.merge(item, count, Math::addExact));
        PreparedFounding.bill(RemoteDevelopmentData.get(level).find(development).orElseThrow().draft())
                .forEach((item, count) -> bill.merge(item, count, Math::addExact));
        return Map.copyOf(bill);
    }

    /**
     * The caller must pass the revision it reviewed, and a mismatch or a non-PROPOSED phase
     * returns a blocked result. An owner mismatch throws SecurityException, which the catch below
     * does not turn into a blocked result.
     */
    public static RemoteModels.StepResult approve(ServerPlayer actor, UUID development, long revision) {
        ServerLevel level = actor.serverLevel();
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development founding = data.find(development).orElseThrow();
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
                founding.draft().request().colonyId(), level.dimension());
        // The actor must own the development, the colony must exist in this dimension, and the
        // development owner must still be the colony owner.
        if (!actor.getUUID().equals(founding.owner()) || colony == null
                || !founding.owner().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only the current colony owner may approve founding");
        }
        if (founding.phase() != RemoteModels.Phase.PROPOSED || founding.revision() != revision) {
            return blocked("Review changed; approve the current proposal");
        }
        try {
            // Free rosters have no travelling party; otherwise the party is reviewed first, and a
            // rejection thrown here becomes a blocked result.
            List<FoundingTravel.Member> party = FoundingRoster.free(founding.draft().request())
                    ? List.of() : FoundingTravel.review(actor, development);
            if (FoundingRoster.free(founding.draft().request())) {
                RemoteModels.StepResult review = FoundingGrantService.review(level, development);
                if (!review.blockers().isEmpty()) return review;
            }
            Map<RemoteModels.ItemKey, Integer> bill = bootstrapBill(level, development);
            BlockPos pos = founding.draft().request().homeSupply();
            IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(pos));
            // The hut's chunk must be loaded and claimed by this colony, the position must be a
            // registered building outside the remote site's own chunks, and the block entity must
            // be a colony hut, which binds hut for later use.
            if (!level.hasChunkAt(pos) || claim == null || claim.getOwningColony() != colony.getID()
                    || colony.getServerBuildingManager().getBuilding(pos) == null
                    || founding.draft().chunks().contains(new ChunkPos(pos))
                    || !(level.getBlockEntity(pos) instanceof TileEntityColonyBuilding hut)) {
                return blocked("Choose an available registered Home supply hut");
            }
            // Warehouse-first foundings also need the Home hut to be a built warehouse at level 1
            // or higher.
            if (FoundingConstructionSupplies.warehouseFirst(founding)
                    && (!(hut.getBuilding() instanceof BuildingWareHouse warehouse)
                    || !warehouse.isBuilt() || warehouse.getBuildingLevel() <= 0)) {
                return blocked("Choose a completed Home warehouse");
            }
            // Dry run: checks the Home inventory can cover the bill before anything is committed.
            FoundingCargo.prepare(
                    FoundingCargo.operationFor(development), UUID.randomUUID(),
                    WarehouseInventory.resolve(level, hut).inventory(),
                    founding.draft().request().budget(), bill);
            // The site is re-planned after the dry run; new blockers or a changed fingerprint mean
            // the approved proposal no longer matches the world.
            RemoteModels.SiteDraft fresh = RemoteSitePlanner.refresh(level, actor.getUUID(), founding.draft());
            if (!fresh.blockers().isEmpty()) return new RemoteModels.StepResult("Review required", fresh.blockers(), false);
            if (!fresh.fingerprint().equals(founding.draft().fingerprint())) {
                return blocked("Site or blueprints changed; review again");
            }
            // Grant reservation or party enablement happens before claims are committed and cargo
            // is escrowed; the party path checkpoints at once so the enablement is persisted.
            if (FoundingRoster.free(founding.draft().request())) {
                RemoteModels.StepResult reserved = FoundingGrantService.reserve(actor, development, revision);
                if (!reserved.blockers().isEmpty()) return reserved;
            } else {
                data.enableFounding(development, party);
                data.checkpoint(level);
            }
            // escrow below throws unless the development is STAGING with a claim journal, so
            // claims are committed first.
            RemoteModels.StepResult claims = RemoteClaimService.commit(level, development, revision);
            if (!claims.blockers().isEmpty()) return claims;
            // The revision is re-read from data rather than taken from the argument, because
            // escrow compares against the stored revision after the steps above.
            escrow(actor, development, data.find(development).orElseThrow().revision(), bill);
            return new RemoteModels.StepResult("Founding supplies secured", List.of(), true);
        } catch (IllegalArgumentException | IllegalStateException error) {
            return blocked(error.getMessage());
        }
    }

    /**
     * Each call performs at most one forward step in fixed order and returns early. A later call
     * resumes from whatever the stored state shows is still missing: cargo, preparation, hut
     * receipts, grants, journey, then arrival.
     */
    public static RemoteModels.StepResult advance(ServerLevel level, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development founding = data.find(development).orElseThrow();
        if (!data.foundingManaged(development)) return blocked("No approved founding coordinator");
        if (founding.phase() != RemoteModels.Phase.STAGING) {
            return blocked("Settlement is not staging");
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(founding.owner());
        // The owner must be online in this same level, and the development must appear in the
        // RemoteTickets snapshot before any step runs.
        if (owner == null || owner.serverLevel() != level
                || !RemoteTickets.snapshot(level).containsKey(development)) {
            return blocked("Waiting for owner and approved terrain");
        }
        try {
            // A recorded refund routes the call into cancel, with the online owner acting as the
            // canceller.
            if (data.foundingRefunded(development)) return cancel(owner, development, founding.revision());
            // Cargo is escrowed here when none is stored yet; escrow itself returns saved cargo
            // when the bill matches.
            if (data.foundingCargo(development).isEmpty()) {
                escrow(owner, development, founding.revision(), bootstrapBill(level, development));
                return new RemoteModels.StepResult("Founding supplies secured", List.of(), true);
            }
            // A non-null result means preparation still had work to do, and it uses up this call.
            RemoteModels.StepResult preparing = PreparedFounding.advance(level, development);
            if (preparing != null) return preparing;
            // Huts are placed one per call in plan order; a plan counts as placed once a receipt
            // exists under its operationId.
            for (RemoteModels.BuildingPlan plan : founding.draft().buildings()) {
                if (!data.anchorReceipts(development).containsKey(plan.operationId())) {
                    FoundingPlacement.place(owner, development, plan.operationId());
                    return new RemoteModels.StepResult("Placing " + plan.role() + " hut", List.of(), true);
                }
            }
            // Every plan has a receipt by now, but an incomplete receipt stops progress until
            // recovery.
            if (data.anchorReceipts(development).values().stream().anyMatch(receipt -> !receipt.complete())) {
                return blocked("Interrupted placement needs recovery");
            }
            if (founding.draft().preparation().isPresent()) PreparedFounding.handoff(level, development);
            // Free rosters are filled through grants, so advancing stops there until the founder
            // roster holds someone.
            if (FoundingRoster.free(founding.draft().request()) && data.founderRoster(development).isEmpty()) {
                return FoundingGrantService.advance(level, development);
            }
            if (data.journey(development).isEmpty()) {
                if (FoundingRoster.free(founding.draft().request())) {
                    return FoundingTravel.beginGranted(level, development);
                }
                FoundingTravel.begin(level, development, FoundingRoster.citizenIds(data, development));
                return new RemoteModels.StepResult("Founders travelling", List.of(), true);
            }
            // reconcile updates the stored journey before its state is read.
            FoundingTravel.reconcile(level, development);
            if (data.journey(development).orElseThrow().state() == FoundingTravel.State.ARRIVED) {
                boolean delivered = FoundingSupplies.deliver(level, development);
                // A mayor is appointed only for warehouse-first foundings, and only if none was
                // ever initialized or a recorded mayor is no longer available to MayorService.
                if (FoundingConstructionSupplies.warehouseFirst(founding)
                        && (!data.mayorInitialized(development)
                        || data.mayor(development).isPresent() && !MayorService.available(level, development))) {
                    MayorService.appoint(owner, development, FoundingRoster.mayorId(data, development));
                }
                // The flag reports whether supplies were delivered on this call.
                return new RemoteModels.StepResult("Founders arrived", List.of(), delivered);
            }
            // The journey is not yet arrived after reconcile, so the flag is false and no progress
            // is reported.
            return new RemoteModels.StepResult(data.journey(development).orElseThrow().state() == FoundingTravel.State.ARRIVED
                    ? "Founders arrived" : "Founders travelling", List.of(), false);
        } catch (IllegalArgumentException | IllegalStateException error) {
            return blocked(error.getMessage());
        }
    }

    /**
     * Wraps a message as the single blocker; null becomes a generic message and text over 500
     * characters is cut. For example, a 620-character message keeps its first 500.
     */
    private static RemoteModels.StepResult blocked(String message) {
        return new RemoteModels.StepResult("Founding blocked", List.of(message == null
                ? "Founding requires review" : message.length() > 500 ? message.substring(0, 500) : message), false);
    }

    /**
     * The colony must be a native Colony as well as owned by the actor, because claim release
     * needs that type. Cancellation paths are tried in order: grant cancellation, keeping site
     * supplies, recovery, then a refund and claim release.
     */
    public static RemoteModels.StepResult cancel(ServerPlayer actor, UUID development, long revision) {
        ServerLevel level = actor.serverLevel();
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development founding = data.find(development).orElseThrow();
        IColony colony = IColonyManager.getInstance()
                .getColonyByDimension(founding.draft().request().colonyId(), level.dimension());
        if (!actor.getUUID().equals(founding.owner()) || !(colony instanceof Colony nativeColony)
                || !founding.owner().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only the current owner may cancel founding");
        }
        if (founding.revision() != revision) return blocked("Settlement changed; refresh before cancelling");
        // A consumed grant hands the whole cancellation to FoundingGrantService.
        if (data.grant(development).filter(FoundingGrantJournal::consumed).isPresent()) {
            return FoundingGrantService.cancel(actor, development, revision);
        }
        // A free founding with a grant and placed huts or preparation progress is cancelled
        // without refunding or releasing claims; the message says site supplies are retained.
        if (FoundingRoster.free(founding.draft().request())
                && data.grant(development).isPresent()
                && (!data.anchorReceipts(development).isEmpty()
                || data.preparationProgress(development).isPresent())) {
            if (founding.phase() != RemoteModels.Phase.CANCELLED) {
                data.transition(development, founding.revision(), RemoteModels.Phase.CANCELLED);
            }
            data.checkpoint(level);
            RemoteActivityService.tick(level);
            return new RemoteModels.StepResult("Founding cancelled; population places released, site supplies retained",
                    List.of(), true);
        }
        // Placed huts or a started journey put the development into RECOVERY_NEEDED once; later
        // calls only return the same blocker.
        if (!data.anchorReceipts(development).isEmpty() || data.journey(development).isPresent()) {
            if (founding.phase() == RemoteModels.Phase.RECOVERY_NEEDED
                    || founding.phase() == RemoteModels.Phase.CANCELLED) {
                return blocked("Founding has native effects; preserve buildings, citizens and supplies for recovery");
            }
            data.transition(development, founding.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            data.checkpoint(level);
            return blocked("Founding has native effects; preserve buildings, citizens and supplies for recovery");
        }
        // Only these four phases can go on to the refund and claim release below.
        if (founding.phase() != RemoteModels.Phase.PROPOSED
                && founding.phase() != RemoteModels.Phase.STAGING
                && founding.phase() != RemoteModels.Phase.CLAIMING
                && founding.phase() != RemoteModels.Phase.CANCELLED) {
            return blocked("Settlement requires recovery before cancellation");
        }
        // Another live development sharing any site chunk blocks cancellation; PROPOSED and
        // CANCELLED ones are ignored.
        for (RemoteModels.Development other : data.all()) {
            if (!other.id().equals(development) && other.phase() != RemoteModels.Phase.PROPOSED
                    && other.phase() != RemoteModels.Phase.CANCELLED
                    && !Collections.disjoint(other.draft().chunks(), founding.draft().chunks())) {
                return blocked("Remote land is in use by another settlement");
            }
        }
        // With journaled claims, every site chunk must be loaded and free of this colony's
        // buildings, and this is checked before any refund.
        if (data.hasClaimJournal(development)) {
            for (ChunkPos chunk : founding.draft().chunks()) {
                if (!level.hasChunk(chunk.x, chunk.z)) return blocked("Load the approved site before cancelling its claims");
                for (IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
                    if (new ChunkPos(building.getPosition()).equals(chunk)) {
                        return blocked("Native buildings now occupy the reserved site");
                    }
                }
            }
        }
        // A refund runs only when cargo is held and not yet refunded; a pending refund stage
        // blocks instead of being replayed.
        if (data.foundingCargo(development).isPresent() && !data.foundingRefunded(development)) {
            if (data.refundPending(development)) return blocked("Interrupted refund requires recovery");
            FoundingCargo cargo;
            try {
                cargo = FoundingCargo.load(data.foundingCargo(development).orElseThrow(), level.registryAccess());
            } catch (RuntimeException error) {
                return blocked("Founding custody requires recovery");
            }
            BlockPos pos = founding.draft().request().homeSupply();
            // The refund goes only to the same hut: loaded, still a registered building, with a
            // SOURCE UUID equal to the cargo's source.
            if (!level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof TileEntityColonyBuilding hut)
                    || !hut.getPersistentData().hasUUID(SOURCE)
                    || !cargo.source().equals(hut.getPersistentData().getUUID(SOURCE))
                    || colony.getServerBuildingManager().getBuilding(pos) == null) {
                return blocked("Original Home supply hut is unavailable; cargo retained");
            }
            // Items are inserted into the batch first and take effect only at apply; any non-empty
            // remainder means the refund does not fit, and nothing has been changed yet.
            SupplyInventoryBatch staged = new SupplyInventoryBatch(Map.of(cargo.source(),
                    WarehouseInventory.resolve(level, hut).inventory()));
            for (var entry : cargo.items().entrySet()) {
                if (!staged.insert(cargo.source(), entry.getKey().stack().copyWithCount(entry.getValue())).isEmpty()) {
                    return blocked("Make room in the original Home supply hut for the refund");
                }
            }
            // Stage 1 is checkpointed before apply and stage 2 after the flush, so an interruption
            // between them leaves a recorded intermediate stage.
            try {
                data.refundStage(development, 1);
                data.checkpoint(level);
                staged.apply();
                WarehouseInventory.View view = WarehouseInventory.resolve(level, hut);
                view.entities().forEach(BlockEntity::setChanged);
                NativeSupplyCheckpoint.flushAndVerify(level, view.entities());
                data.refundStage(development, 2);
                data.checkpoint(level);
            } catch (RuntimeException error) {
                // A failure moves the development to RECOVERY_NEEDED using the current stored
                // revision, and the refund is not retried.
                RemoteModels.Development current = data.find(development).orElseThrow();
                data.transition(development, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
                data.checkpoint(level);
                return blocked("Refund interrupted; no automatic replay");
            }
        }
        // The phase becomes CANCELLED and is checkpointed before the claims are released.
        if (founding.phase() != RemoteModels.Phase.CANCELLED) {
            data.transition(development, founding.revision(), RemoteModels.Phase.CANCELLED);
            data.checkpoint(level);
        }
        // Only chunks still owned by this colony are passed to tryClaim, so land claimed since
        // then by another colony is not touched.
        if (data.hasClaimJournal(development)) {
            for (ChunkPos chunk : founding.draft().chunks()) {
                IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
                if (claim != null && claim.getOwningColony() == colony.getID()) {
                    ChunkDataHelper.tryClaim(level, chunk.getWorldPosition(), false, nativeColony, false);
                }
            }
        }
        // Native colony state is saved after the claims change.
        NativeFoundingCheckpoint.save(level, colony);
        RemoteActivityService.tick(level);
        return new RemoteModels.StepResult("Founding cancelled", List.of(), true);
    }

    /**
     * When cargo is already stored it is returned, provided its items equal the bill; a differing
     * bill throws. Otherwise the Home hut is validated, the withdrawal is prepared and tagged with
     * SOURCE, and it is committed with the cargo tag stored in the development data. Any runtime
     * failure moves the development to RECOVERY_NEEDED and rethrows.
     */
    public static FoundingCargo escrow(ServerPlayer actor, UUID development, long revision,
            Map<RemoteModels.ItemKey, Integer> bill) {
        ServerLevel level = actor.serverLevel();
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development founding = data.find(development)
                .orElseThrow(() -> new IllegalArgumentException("Unknown founding proposal"));
        RemoteModels.SiteRequest request = founding.draft().request();
        IColony colony = IColonyManager.getInstance()
                .getColonyByDimension(request.colonyId(), level.dimension());
        if (!actor.getUUID().equals(founding.owner()) || colony == null
                || !actor.getUUID().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only the current colony owner can supply its founding party");
        }
        // Escrow needs the exact stored revision, the STAGING phase and a claim journal.
        if (founding.revision() != revision || founding.phase() != RemoteModels.Phase.STAGING
                || !data.hasClaimJournal(development)) {
            throw new IllegalArgumentException("Stale or unapproved founding operation");
        }
        Optional<CompoundTag> prior = data.foundingCargo(development);
        if (prior.isPresent()) {
            FoundingCargo cargo = FoundingCargo.load(prior.orElseThrow(), level.registryAccess());
            if (!cargo.items().equals(bill)) {
                throw new IllegalArgumentException("Founding bill differs from the saved operation");
            }
            return cargo;
        }
        // A travelling party is re-reviewed before goods are taken; free rosters skip this.
        if (!FoundingRoster.free(request)) {
            FoundingTravel.review(actor, development);
        }
        BlockPos pos = request.homeSupply();
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(pos));
        if (!level.hasChunkAt(pos) || claim == null || claim.getOwningColony() != colony.getID()
                || colony.getServerBuildingManager().getBuilding(pos) == null
                || !(level.getBlockEntity(pos) instanceof TileEntityColonyBuilding hut)) {
            throw new IllegalArgumentException("Choose an available registered Home supply hut");
        }
        if (FoundingConstructionSupplies.warehouseFirst(founding)
                && (!(hut.getBuilding() instanceof BuildingWareHouse warehouse)
                || !warehouse.isBuilt() || warehouse.getBuildingLevel() <= 0)) {
            throw new IllegalArgumentException("Choose a completed Home warehouse");
        }
        if (founding.draft().chunks().contains(new ChunkPos(pos))) {
            throw new IllegalArgumentException("Founding supplies must come from Home");
        }
        CompoundTag marker = hut.getPersistentData();
        // An existing source UUID is reused. It is written to the marker only after prepare
        // succeeds, so a failed preparation leaves the hut's data unchanged.
        UUID source = marker.hasUUID(SOURCE) ? marker.getUUID(SOURCE) : UUID.randomUUID();
        WarehouseInventory.View view = WarehouseInventory.resolve(level, hut);
        FoundingCargo.Withdrawal withdrawal = FoundingCargo.prepare(FoundingCargo.operationFor(development),
                source, view.inventory(), request.budget(), bill);
        marker.putUUID(SOURCE, source);
        hut.setChanged();
        try {
            NativeSupplyCheckpoint.flushAndVerify(level, view.entities());
            // The callback re-checks that pos still holds this same hut with the same SOURCE UUID,
            // then validates the view, marks its entities changed and flushes them.
            return withdrawal.commit(level.registryAccess(), tag -> data.storeFoundingCargo(level, development, tag), () -> {
                if (level.getBlockEntity(pos) != hut || !source.equals(hut.getPersistentData().getUUID(SOURCE))) {
                    throw new IllegalStateException("Founding source was replaced during withdrawal");
                }
                view.validate(level);
                view.entities().forEach(BlockEntity::setChanged);
                NativeSupplyCheckpoint.flushAndVerify(level, view.entities());
            });
        } catch (RuntimeException error) {
            RemoteModels.Development current = data.find(development).orElseThrow();
            data.transition(development, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            try {
                data.checkpoint(level);
            } catch (RuntimeException storeFailure) {
                error.addSuppressed(storeFailure);
            }
            throw error;
        }
    }
}
