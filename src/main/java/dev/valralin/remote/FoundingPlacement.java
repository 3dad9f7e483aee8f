/*
 * Places a MineColonies hut as the anchor of a remotely planned settlement and charges it against
 * the founding supplies the server already holds for that development. bill prices each approved
 * building from its blueprint's primary hut block plus any dirt support. remaining subtracts every
 * anchor receipt, spent starter supplies and bootstrap spending from the paid cargo. place checks
 * ownership, phase, pack drift, stock, site and research before it changes the world. It saves an
 * incomplete Receipt before setting any block, so an interruption leaves the spending recorded and
 * forces recovery instead of a second placement; the finished hut is tagged with the operation id
 * that isPaidAnchor reads.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.research.IResearchManager;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.integration.ArcologyCatalog;
import dev.valralin.supply.NativeSupplyCheckpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Places only a server-paid, undivided native colony anchor at an approved site. */
public final class FoundingPlacement {
    /**
     * Persistent-data key under which the placed hut stores its operation UUID; place writes it
     * and isPaidAnchor reads it.
     */
    private static final String OPERATION = "valralin:founding_anchor";
    private FoundingPlacement() {}

    /** True only when the hut at the plan's anchor carries this plan's operation id. */
    public static boolean isPaidAnchor(ServerLevel level, RemoteModels.BuildingPlan plan) {
        // The chunk check comes first, so an unloaded anchor gives false before the block entity
        // is queried; the stored UUID must equal this plan's operationId, so a hut tagged by
        // another operation at the same spot does not count.
        return level.hasChunkAt(plan.anchor()) && level.getBlockEntity(plan.anchor()) instanceof TileEntityColonyBuilding hut
                && hut.getPersistentData().hasUUID(OPERATION)
                && hut.getPersistentData().getUUID(OPERATION).equals(plan.operationId());
    }

    /**
     * Record of what one anchor placement charged; complete stays false between the pre-placement
     * checkpoint and a successful finish, and remaining deducts the receipt either way.
     */
    public record Receipt(UUID operation, Map<RemoteModels.ItemKey, Integer> spent, boolean complete) {
        /**
         * Copies spent into an immutable map, which rejects null keys or values, and allows 1 to 8
         * item kinds with each count from 1 to 64; an empty bill, or a count of 0 or 65, throws.
         */
        public Receipt {
            Objects.requireNonNull(operation);
            spent = Map.copyOf(spent);
            if (spent.isEmpty() || spent.size() > 8 || spent.values().stream()
                    .anyMatch(n -> n <= 0 || n > 64)) {
                throw new IllegalArgumentException("Invalid paid anchor receipt");
            }
        }
    }

    /**
     * What one building plan needs: the hut block state to set, the dirt support positions below
     * it, and the item bill that covers both.
     */
    private record Materials(BlockState anchor, List<BlockPos> supports,
                             Map<RemoteModels.ItemKey, Integer> bill) {}

    public static Map<RemoteModels.ItemKey, Integer> bill(ServerLevel level, UUID development) {
        // An unknown development id throws rather than giving an empty bill.
        return bill(level, RemoteDevelopmentData.get(level).find(development).orElseThrow());
    }

    public static Map<RemoteModels.ItemKey, Integer> bill(ServerLevel level,
                                                          RemoteModels.Development r) {
        Map<RemoteModels.ItemKey, Integer> result = new java.util.HashMap<>();
        // Validating the pack first makes a drifted layout fail before any blueprint is priced.
        validatePack(level, r);
        for (RemoteModels.BuildingPlan plan : r.draft().buildings()) {
            var material = materials(level, r, plan);
            // Sums the bills of all buildings; addExact throws ArithmeticException on int overflow
            // instead of wrapping. Two plans that each need one support give a dirt total of 2.
            material.bill().forEach((k, n) -> result.merge(k, n, Math::addExact));
        }
        return Map.copyOf(result);
    }

    /** Paid custody minus anchor receipts, spent starter supplies, and bootstrap spending. */
    public static Map<RemoteModels.ItemKey, Integer> remaining(ServerLevel level, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        // After a completed refund nothing remains in custody, so the result is empty without
        // loading any cargo.
        if (data.foundingRefunded(development)) return Map.of();
        // A refund that may or may not have happened leaves the balance unknown, so this throws
        // rather than guess.
        if (data.refundPending(development))
            throw new IllegalStateException("Uncertain refund requires recovery");
        FoundingCargo cargo = FoundingCargo.load(data.foundingCargo(development).orElseThrow(
                () -> new IllegalStateException("Founding supplies not paid")), level.registryAccess());
        // Mutable copy of the paid cargo; each deduction pass below subtracts, drops keys that
        // reach zero, and throws if any count would go negative.
        Map<RemoteModels.ItemKey, Integer> result = new java.util.HashMap<>(cargo.items());
        // Incomplete receipts are deducted too, so an interrupted placement still counts as spent.
        // Example: a cargo of 3 dirt, a receipt for 1 dirt and 2 dirt of spent starter supplies
        // leave no dirt key at all.
        for (Receipt receipt : data.anchorReceipts(development).values()) {
            for (var entry : receipt.spent().entrySet()) {
                int left = result.getOrDefault(entry.getKey(), 0) - entry.getValue();
                if (left < 0) throw new IllegalStateException("Anchor receipts exceed paid custody");
                if (left == 0) result.remove(entry.getKey());
                else result.put(entry.getKey(), left);
            }
        }
        // Starter supplies already spent are deducted from the custody snapshot.
        for (var entry : data.starterDelivery(development)
                .map(FoundingSupplies.Delivery::spent).orElse(Map.<RemoteModels.ItemKey, Integer>of()).entrySet()) {
            int left = result.getOrDefault(entry.getKey(), 0) - entry.getValue();
            if (left < 0) throw new IllegalStateException("Starter supplies exceed paid custody");
            if (left == 0) result.remove(entry.getKey());
            else result.put(entry.getKey(), left);
        }
        // Bootstrap spending is subtracted last; removing keys that reach zero means callers only
        // ever see positive counts.
        for (var entry : data.bootstrapSpent(development).entrySet()) {
            int left = result.getOrDefault(entry.getKey(), 0) - entry.getValue();
            if (left < 0)
                throw new IllegalStateException("Bootstrap spending exceeds custody");
            if (left == 0) result.remove(entry.getKey());
            else result.put(entry.getKey(), left);
        }
        return Map.copyOf(result);
    }

    /** Rebuilds the layout from the approved pack and rejects any drift from the reviewed plan. */
    public static void validatePack(ServerLevel level, RemoteModels.Development r) {
        // The pack name comes from the first building only; an empty building list makes getFirst
        // throw.
        String name = r.draft().buildings().getFirst().pack();
        var pack = StructurePacks.getStructurePack(name);
        if (pack == null) throw new IllegalArgumentException("Approved style pack is unavailable");
        // Re-runs the layout planner with the same development id and request against the pack as
        // it is now, passing a null profile when the request has no survey origin.
        var current = ArcologySettlementLayout.plan(r.id(), r.draft().request(),
                ArcologyCatalog.inspect(pack.getPath(), level.registryAccess(), r.draft().request()
                        .surveyOrigin().map(SurveyOrigin::profile).orElse(null)));
        // Any difference from the stored plans, including blueprints that changed inside the pack,
        // rejects the development.
        if (!current.equals(r.draft().buildings()))
            throw new IllegalArgumentException("Approved blueprints changed; review the settlement again");
    }

    private static Materials materials(ServerLevel level, RemoteModels.Development r,
                                       RemoteModels.BuildingPlan plan) {
        // Only untransformed level-one anchors are supported.
        if (plan.transform() != RotationMirror.NONE || plan.targetLevel() != 1)
            throw new IllegalArgumentException("Unsupported founding transform or level");
        Blueprint b = StructurePacks.getBlueprint(plan.pack(), plan.blueprint(), level.registryAccess());
        // The blueprint's primary block is taken as the hut; it must be a hut block with an item
        // form so that it can be billed.
        BlockState state = b.getBlockState(b.getPrimaryBlockOffset());
        if (!(state.getBlock() instanceof AbstractBlockHut<?>) || state.getBlock().asItem() == Items.AIR)
            throw new IllegalArgumentException("Blueprint has no payable native hut");
        Map<RemoteModels.ItemKey, Integer> bill = new java.util.HashMap<>();
        // The hut itself is always billed as exactly one item.
        bill.put(new RemoteModels.ItemKey(new ItemStack(state.getBlock())), 1);
        List<BlockPos> supports = new ArrayList<>();
        // Depth is how far the anchor sits above the request center, and only 0 or 1 is accepted.
        // Example: center y 64 and anchor y 65 give depth 1, one support at y 64 and a bill of one
        // dirt; anchor y 64 gives no support and no dirt.
        int depth = plan.anchor().getY() - r.draft().request().center().getY();
        if (depth < 0 || depth > 1) throw new IllegalArgumentException("Unsupported founding support depth");
        for (int i = 1; i <= depth; i++) supports.add(plan.anchor().below(i));
        if (depth > 0) bill.put(new RemoteModels.ItemKey(new ItemStack(Items.DIRT)), depth);
        return new Materials(state, List.copyOf(supports), Map.copyOf(bill));
    }

    /** Places the paid hut anchor for an approved operation; an already completed operation is a no-op. */
    public static void place(ServerPlayer actor, UUID development, UUID operation) {
        ServerLevel level = actor.serverLevel();
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development r = data.find(development).orElseThrow();
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
                r.draft().request().colonyId(), level.dimension());
        // The actor must own the development, the colony must still exist in this dimension under
        // the same owner, and the actor must hold PLACE_HUTS there.
        if (!actor.getUUID().equals(r.owner()) || colony == null
                || !r.owner().equals(colony.getPermissions().getOwner())
                || !colony.getPermissions().hasPermission(actor, Action.PLACE_HUTS)) {
            throw new SecurityException("Only the current owner may place founding huts");
        }
        // Placement is allowed only during STAGING and only once a claim journal exists.
        if (r.phase() != RemoteModels.Phase.STAGING || !data.hasClaimJournal(development))
            throw new IllegalStateException("Founding is not staging");
        RemoteModels.BuildingPlan plan = r.draft().buildings().stream()
                .filter(b -> b.operationId().equals(operation)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unapproved building operation"));
        // A complete receipt turns a repeat call into a no-op; an incomplete one means an earlier
        // attempt stopped partway, so this throws instead of placing twice.
        Receipt prior = data.anchorReceipts(development).get(operation);
        if (prior != null) {
            if (!prior.complete()) throw new IllegalStateException(
                    "Interrupted placement requires recovery; no replay");
            return;
        }
        validatePack(level, r);
        Materials material = materials(level, r, plan);
        // Stock is checked against what custody still holds after every earlier receipt, and each
        // bill entry must be covered in full.
        Map<RemoteModels.ItemKey, Integer> available = remaining(level, development);
        for (var e : material.bill().entrySet()) {
            if (available.getOrDefault(e.getKey(), 0) < e.getValue())
                throw new IllegalStateException("Missing paid founding hut or support");
        }
        AbstractBlockHut<?> hutBlock = (AbstractBlockHut<?>) material.anchor().getBlock();
        // MineColonies' own placement rules still apply on top of these checks.
        if (!colony.getServerBuildingManager().canPlaceAt(hutBlock, plan.anchor(), actor))
            throw new IllegalArgumentException("Native hut placement requirements not met");
        IResearchManager research = colony.getResearchManager();
        var effect = research.getResearchEffectIdFrom(hutBlock);
        // Research gating applies only when some global research grants this hut's effect; the
        // colony must then have that effect at a strength above zero.
        if (IMinecoloniesAPI.getInstance().getGlobalResearchTree().getResearchForEffect(effect) != null
                && research.getResearchEffects().getEffectStrength(effect) <= 0d)
            throw new IllegalArgumentException("Hut research is not unlocked");
        BoundingBox volume = plan.upgradeVolume();
        for (BlockPos pos : BlockPos.betweenClosed(volume.minX(), volume.minY(), volume.minZ(),
                volume.maxX(), volume.maxY(), volume.maxZ())) {
            IChunkClaimData claim = IColonyManager.getInstance().getClaimData(
                    level.dimension(), new ChunkPos(pos));
            // Each block of the upgrade volume must be loaded, inside the world border, in a chunk
            // this colony claims, and listed among the development's confirmed claims.
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || claim == null || claim.getOwningColony() != colony.getID()
                    || !data.confirmedClaims(development).contains(new ChunkPos(pos)))
                throw new IllegalArgumentException("Approved site is unavailable or ownership changed");
            // Each cell must hold no block entity, no fluid and nothing with collision, and the
            // bottom layer also needs a sturdy upward face beneath it.
            if (level.getBlockEntity(pos) != null || !level.getFluidState(pos).isEmpty()
                    || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
                throw new IllegalArgumentException("Building area is obstructed");
            if (pos.getY() == volume.minY() && !level.getBlockState(pos.below())
                    .isFaceSturdy(level, pos.below(), Direction.UP))
                throw new IllegalArgumentException("Building floor is unsupported");
        }
        // The pending receipt is saved before any block changes, so a crash after this point
        // leaves the items counted as spent and blocks a replay.
        Receipt receipt = new Receipt(operation, material.bill(), false);
        data.putAnchorReceipt(development, receipt);
        data.checkpoint(level);
        try {
            // Supports are set before the hut; a false return from setBlockAndUpdate counts as
            // failure.
            for (BlockPos pos : material.supports())
                if (!level.setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState()))
                    throw new IllegalStateException("Paid support placement failed");
            if (!level.setBlockAndUpdate(plan.anchor(), material.anchor()))
                throw new IllegalStateException("Paid hut placement failed");
            // Lets MineColonies register the building as a build-tool placement would, using the
            // plan's transform, pack and blueprint.
            hutBlock.onBlockPlacedByBuildTool(level, plan.anchor(), material.anchor(),
                    actor, new ItemStack(hutBlock), plan.transform(), plan.pack(), plan.blueprint());
            IBuilding building = colony.getServerBuildingManager().getBuilding(plan.anchor());
            // The hut must now be a registered building still at level 0, with a colony block
            // entity at the anchor.
            if (building == null || building.getBuildingLevel() != 0
                    || !(level.getBlockEntity(plan.anchor()) instanceof TileEntityColonyBuilding hut))
                throw new IllegalStateException("Native unfinished hut registration failed");
            hut.getPersistentData().putUUID(OPERATION, operation);
            hut.setChanged();
            // The tagged hut is flushed and verified and the colony founding state is saved before
            // the receipt is marked complete.
            NativeSupplyCheckpoint.flushAndVerify(level, List.of(hut));
            NativeFoundingCheckpoint.save(level, colony);
            // The complete receipt replaces the pending one, and the second checkpoint persists
            // it.
            data.putAnchorReceipt(development, new Receipt(operation, material.bill(), true));
            data.checkpoint(level);
        } catch (RuntimeException failure) {
            // Keep the pending receipt and mark the development for recovery instead of replaying.
            RemoteModels.Development current = data.find(development).orElseThrow();
            // Uses the revision just read, so the transition matches the stored state.
            data.transition(development, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            try {
                // A failed save is attached to the original failure as suppressed, so the
                // placement error is the one that propagates.
                data.checkpoint(level);
            } catch (RuntimeException save) {
                failure.addSuppressed(save);
            }
            throw failure;
        }
    }
}
