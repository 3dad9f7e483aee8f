/*
 * Lets the current owner of a running remote outpost propose, approve and then carry out one extra
 * home or lumberjack hut inside the outpost's approved area. review builds candidate plans in
 * three fixed slots north of the draft center and stores the first clear, valid one as a PROPOSED
 * expansion with its material bill. decide checks the caller's revision against the stored
 * proposal and records approval or rejection. tick, run per development, moves an approved
 * proposal from APPROVED through PLACING and PLACED to COMPLETE: it requests missing hut and dirt
 * items, pays them from the warehouse, places the supports and the hut, then waits for the
 * construction journal. All progress is kept in RemoteDevelopmentData, and at most one approved,
 * unfinished expansion is allowed at a time.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.integration.ArcologyCatalog;
import dev.valralin.mayor.MayorLogistics;
import dev.valralin.mayor.MayorService;
import dev.valralin.mayor.MayorSupplyController;
import dev.valralin.mayor.MayorUpgrades;
import dev.valralin.supply.WarehouseInventory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Expansion does not borrow Mayor permission: only the current owner may propose growth or approve it. */
public final class RemoteExpansion {
    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private RemoteExpansion() {
    }

    /**
     * Resolves the development (orElseThrow fails on an unknown id) and its colony in the actor's
     * dimension. The actor must be the recorded owner, and that owner must still be the colony's
     * permission owner. The SecurityException is not among the types tick catches, so from tick it
     * reaches tick's caller.
     */
    private static RemoteModels.Development owned(final ServerPlayer actor, final UUID developmentId) {
        final var data = RemoteDevelopmentData.get(actor.serverLevel());
        final var development = data.find(developmentId).orElseThrow();
        final var colony = IColonyManager.getInstance().getColonyByDimension(
            development.draft().request().colonyId(), actor.level().dimension());
        if (colony == null || !actor.getUUID().equals(development.owner())
            || !development.owner().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only the current owner can expand this outpost");
        }
        return development;
    }

    /**
     * Stricter than tick's own gate: proposing and deciding need the OPERATING phase, while tick
     * also runs during BUILDING.
     */
    private static void ready(final ServerLevel level, final RemoteModels.Development development) {
        if (development.phase() != RemoteModels.Phase.OPERATING
            || !MayorService.available(level, development.id())
            || !MayorLogistics.ready(level, development.id())
            || !RemoteTickets.snapshot(level).containsKey(development.id())) {
            throw new IllegalArgumentException("Complete and resume the settlement before expanding");
        }
    }

    /**
     * Returns the expansion proposal for a role, creating it if needed, so the owner can inspect
     * plan and cost before deciding.
     */
    public static ExpansionProposal review(final ServerPlayer actor, final UUID developmentId, final String role) {
        final var level = actor.serverLevel();
        final var development = owned(actor, developmentId);
        ready(level, development);
        if (!Set.of("home", "lumberjack").contains(role)) {
            throw new IllegalArgumentException("Choose a home or forester hut");
        }
        final var data = RemoteDevelopmentData.get(level);
        // Returning an open proposal for the same role keeps its revision unchanged, so a repeated
        // review does not invalidate a decide already aimed at it.
        for (final var existing : data.expansions(developmentId).values()) {
            if (existing.plan().role().equals(role)
                && existing.state() == ExpansionProposal.State.PROPOSED) return existing;
        }
        // Enforces the one-at-a-time rule before any new plan is stored.
        if (data.expansions(developmentId).values().stream()
            .anyMatch(candidate -> candidate.approved() && candidate.state() != ExpansionProposal.State.COMPLETE)) {
            throw new IllegalArgumentException("Finish the approved expansion first");
        }
        // Tries slots 0, 1 and 2 in order. A slot is skipped if its lease touches any proposal
        // that is not REJECTED, whatever that proposal's role, including completed ones.
        for (int i = 0; i < 3; i++) {
            final var plan = plan(level, development, role, i);
            if (data.expansions(developmentId).values().stream()
                .anyMatch(candidate -> candidate.state() != ExpansionProposal.State.REJECTED
                    && candidate.plan().upgradeVolume().intersects(plan.upgradeVolume()))) {
                continue;
            }
            // Validation failures only move on to the next slot; exceptions other than
            // IllegalArgumentException escape review.
            try {
                validate(level, development, plan);
                // The operation id depends only on development and slot, so this finds an earlier
                // proposal in the same slot, typically a rejected one, and renews its revision
                // instead of starting again at 0.
                final var previous = data.expansions(developmentId).get(plan.operationId());
                final var proposed = new ExpansionProposal(plan, cost(level, development, plan),
                    ExpansionProposal.State.PROPOSED,
                    previous == null ? 0 : ExpansionProposal.renewedRevision(previous));
                data.putExpansion(developmentId, proposed);
                data.checkpoint(level);
                return proposed;
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new IllegalArgumentException("No supported, clear expansion space remains inside this outpost");
    }

    /**
     * Applies the owner's verdict to one PROPOSED expansion; the revision is the one the owner
     * last reviewed.
     */
    public static void decide(final ServerPlayer actor, final UUID developmentId, final UUID proposal,
        final long revision, final boolean approved) {
        final var level = actor.serverLevel();
        final var development = owned(actor, developmentId);
        ready(level, development);
        final var data = RemoteDevelopmentData.get(level);
        final var current = data.expansions(developmentId).get(proposal);
        if (current == null) {
            throw new IllegalArgumentException("Unknown expansion review");
        }
        // A stale revision or an already decided proposal is refused, so two decisions cannot both
        // act on one review.
        if (current.revision() != revision
            || current.state() != ExpansionProposal.State.PROPOSED) {
            throw new IllegalArgumentException("Expansion changed; review it again");
        }
        // Only approval re-checks the world and the bill; a proposal whose site has since become
        // invalid can still be rejected.
        if (approved) {
            validate(level, development, current.plan());
            // The recomputed bill must match the reviewed one entry for entry, so the owner never
            // approves materials other than those shown.
            if (!cost(level, development, current.plan()).equals(current.cost())) {
                throw new IllegalArgumentException("Expansion materials changed");
            }
            if (data.expansions(developmentId).values().stream()
                .anyMatch(candidate -> candidate.approved()
                    && candidate.state() != ExpansionProposal.State.COMPLETE)) {
                throw new IllegalArgumentException("Finish the previous expansion first");
            }
        }
        // Passes the development's revision along with the new state of the proposal.
        data.decideExpansion(developmentId, development.revision(), current.next(approved
            ? ExpansionProposal.State.APPROVED : ExpansionProposal.State.REJECTED));
        data.checkpoint(level);
    }

    /**
     * Derives the plan for one slot from the draft's first building pack, so every call with the
     * same inputs yields an equal plan; validate relies on this.
     */
    private static RemoteModels.BuildingPlan plan(final ServerLevel level,
        final RemoteModels.Development development, final String role, final int slot) {
        final var styleName = development.draft().buildings().getFirst().pack();
        final var prefix = "fundamentals/" + (role.equals("home") ? "citizen" : "lumberjack");
        final var style = StructurePacks.getStructurePack(styleName);
        if (style == null) throw new IllegalArgumentException("Style pack unavailable");
        final var catalog = ArcologyCatalog.inspect(style.getPath(), level.registryAccess());
        // The pack must still list exactly 25 catalog entries, and its only diagnostics may be
        // about missing optional route terminals.
        if (catalog.entries().size() != 25
            || catalog.diagnostics().stream()
                .anyMatch(diagnostic -> !diagnostic.startsWith("Missing optional route terminal"))) {
            throw new IllegalArgumentException("Style pack changed");
        }
        final var first = catalog.entries().stream()
            .filter(entry -> entry.relativePath().equals(prefix + "1.blueprint"))
            .findFirst().orElseThrow();
        // Slot offsets in X are (slot - 1) * 24, i.e. -24, 0 and +24 from the center, always 44
        // blocks toward negative Z. The Y offset is the level-1 blueprint's anchor Y.
        final var anchor = development.draft().request().center()
            .offset((slot - 1) * 24, first.anchor().getY(), -44);
        BoundingBox lease = null;
        final var hashes = new StringBuilder();
        // The lease is the union of every tier's footprint up to the request's maximum level, so
        // later upgrades fit. Example: anchor (100,65,50), tier anchor (3,1,3), size (7,5,7) gives
        // corner (97,64,47) and box up to (103,68,53). With a maximum level below 1 the lease
        // stays null.
        for (int tier = 1; tier <= development.draft().request().maxBuildingLevel(); tier++) {
            final var child = prefix + tier + ".blueprint";
            final var entry = catalog.entries().stream()
                .filter(candidate -> candidate.relativePath().equals(child))
                .findFirst().orElseThrow();
            final var corner = anchor.subtract(entry.anchor());
            final var box = new BoundingBox(corner.getX(), corner.getY(), corner.getZ(),
                corner.getX() + entry.size().getX() - 1, corner.getY() + entry.size().getY() - 1,
                corner.getZ() + entry.size().getZ() - 1);
            lease = lease == null ? box : lease.encapsulate(box);
            // Each tier's path and hash feed one combined digest, so a changed blueprint file
            // yields an unequal plan.
            hashes.append(child).append(':').append(entry.sha256()).append(';');
        }
        // The id is a name-based UUID of development id and slot, not role.
        return new RemoteModels.BuildingPlan(UUID.nameUUIDFromBytes(
                (development.id() + ":expansion:" + slot).getBytes(StandardCharsets.UTF_8)),
            role, anchor, styleName, prefix + "1.blueprint",
            ArcologySettlementLayout.sha(hashes.toString()),
            RotationMirror.NONE, lease, 1);
    }

    /**
     * Bill for the block placed directly by tick: one hut item plus one dirt per support block
     * under the anchor.
     */
    private static Map<RemoteModels.ItemKey, Integer> anchorCost(final ServerLevel level,
        final RemoteModels.Development development, final RemoteModels.BuildingPlan plan) {
        final var blueprint = StructurePacks.getBlueprint(plan.pack(), plan.blueprint(), level.registryAccess());
        final var block = blueprint.getBlockState(blueprint.getPrimaryBlockOffset()).getBlock();
        if (!(block instanceof AbstractBlockHut<?>)) throw new IllegalArgumentException("Missing native hut");
        // The gap between anchor Y and center Y must be 0 or 1. Example: center Y 64, anchor Y 65
        // gives {hut: 1, dirt: 1}, matching the single dirt block tick places at Y 64.
        final int dirt = plan.anchor().getY() - development.draft().request().center().getY();
        if (dirt < 0 || dirt > 1) throw new IllegalArgumentException("Unsupported hut height");
        final var cost = new HashMap<RemoteModels.ItemKey, Integer>();
        cost.put(new RemoteModels.ItemKey(new ItemStack(block)), 1);
        if (dirt > 0) cost.put(new RemoteModels.ItemKey(new ItemStack(Items.DIRT)), dirt);
        return Map.copyOf(cost);
    }

    /**
     * Full review bill: the upgrade bill for the level-1 blueprint plus the anchor items. addExact
     * throws ArithmeticException on overflow, and the immutable copy lets bills be compared by
     * content.
     */
    private static Map<RemoteModels.ItemKey, Integer> cost(final ServerLevel level,
        final RemoteModels.Development development, final RemoteModels.BuildingPlan plan) {
        final var total = new HashMap<RemoteModels.ItemKey, Integer>(
            MayorUpgrades.bill(level, plan, plan.blueprint()));
        anchorCost(level, development, plan).forEach(
            (item, count) -> total.merge(item, count, Math::addExact));
        return Map.copyOf(total);
    }

    /**
     * Throws IllegalArgumentException for any reason the plan cannot be built now.
     */
    private static void validate(final ServerLevel level, final RemoteModels.Development development,
        final RemoteModels.BuildingPlan plan) {
        FoundingPlacement.validatePack(level, development);
        // The plan must equal a freshly derived plan for one of the three slots; a changed pack,
        // request or stored plan makes it non-canonical.
        boolean canonical = false;
        for (int slot = 0; slot < 3; slot++) {
            if (plan(level, development, plan.role(), slot).equals(plan)) {
                canonical = true;
                break;
            }
        }
        if (!canonical) throw new IllegalArgumentException("Expansion blueprint changed");
        final var data = RemoteDevelopmentData.get(level);
        final var colony = IColonyManager.getInstance().getColonyByDimension(
            development.draft().request().colonyId(), level.dimension());
        // Overlap with the plan's own building entry, matched by operation id, is allowed, so an
        // expansion that already has a building record still validates.
        for (final var building : data.buildings(development.id())) {
            if (!building.operationId().equals(plan.operationId())
                && building.upgradeVolume().intersects(plan.upgradeVolume())) {
                throw new IllegalArgumentException("Expansion overlaps a building");
            }
        }
        final var box = plan.upgradeVolume();
        if (!RemoteModels.contains(development.draft().request().allowedArea(), box)) {
            throw new IllegalArgumentException("Expansion exceeds approved area");
        }
        // Checks every block in the lease: loaded, inside the world border, in a chunk both
        // confirmed for this development and owned by this colony.
        for (final var position : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
            box.maxX(), box.maxY(), box.maxZ())) {
            final var chunkPos = new ChunkPos(position);
            if (!level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position)
                || !data.confirmedClaims(development.id()).contains(chunkPos)) {
                throw new IllegalArgumentException("Expansion land unavailable");
            }
            final var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunkPos);
            if (claim == null || claim.getOwningColony() != colony.getID()) {
                throw new IllegalArgumentException("Expansion ownership changed");
            }
            // A block counts as clear only with no block entity, no fluid and an empty collision
            // shape, so air and non-colliding plants pass.
            if (level.getBlockEntity(position) != null || !level.getFluidState(position).isEmpty()
                || !level.getBlockState(position).getCollisionShape(level, position).isEmpty()) {
                throw new IllegalArgumentException("Expansion area is obstructed");
            }
            // Only the bottom layer is checked for support: each block below it needs a sturdy
            // upward face and no fluid.
            if (position.getY() == box.minY() && (!level.getFluidState(position.below()).isEmpty()
                || !level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP))) {
                throw new IllegalArgumentException("Expansion ground is unsupported");
            }
        }
        final var blueprint = StructurePacks.getBlueprint(plan.pack(), plan.blueprint(), level.registryAccess());
        final var block = (AbstractBlockHut<?>) blueprint.getBlockState(
            blueprint.getPrimaryBlockOffset()).getBlock();
        // The owner must be online, because hut permission and placement checks need a player.
        final var actor = level.getServer().getPlayerList().getPlayer(development.owner());
        if (actor == null || !colony.getPermissions().hasPermission(actor, Action.PLACE_HUTS)
            || !colony.getServerBuildingManager().canPlaceAt(block, plan.anchor(), actor)) {
            throw new IllegalArgumentException("Native hut placement is unavailable");
        }
        final var effect = colony.getResearchManager().getResearchEffectIdFrom(block);
        // Research gating applies only when the global tree has research for the hut's effect;
        // then its strength must be above zero.
        if (IMinecoloniesAPI.getInstance().getGlobalResearchTree().getResearchForEffect(effect) != null
            && colony.getResearchManager().getResearchEffects().getEffectStrength(effect) <= 0) {
            throw new IllegalArgumentException("Unlock the native hut research first");
        }
    }

    /**
     * Advances at most one approved expansion per call and reports what happened; the boolean is
     * true only when state advanced.
     */
    public static RemoteModels.StepResult tick(final ServerLevel level, final UUID developmentId) {
        final var data = RemoteDevelopmentData.get(level);
        final var development = data.find(developmentId).orElseThrow();
        if (!Set.of(RemoteModels.Phase.BUILDING, RemoteModels.Phase.OPERATING).contains(development.phase())) {
            return idle();
        }
        final var owner = level.getServer().getPlayerList().getPlayer(development.owner());
        if (owner == null || !MayorService.available(level, developmentId)
            || !MayorLogistics.ready(level, developmentId)
            || !RemoteTickets.snapshot(level).containsKey(developmentId)) return idle();
        // The first approved, unfinished expansion decides the result; the loop returns from
        // inside it.
        for (final var candidate : data.expansions(developmentId).values()) {
            if (!candidate.approved() || candidate.state() == ExpansionProposal.State.COMPLETE) continue;
            try {
                owned(owner, developmentId);
                // PLACING means an earlier payment started but never reached PLACED, so the step
                // is blocked rather than paying again.
                if (candidate.state() == ExpansionProposal.State.PLACING) {
                    return blocked("Interrupted hut payment requires recovery; no replay");
                }
                // A placed hut waits until the construction journal shows this operation's
                // target-1 entry as COMPLETE.
                if (candidate.state() == ExpansionProposal.State.PLACED) {
                    final var complete = data.construction(developmentId).values().stream().anyMatch(entry -> entry
                        .building().equals(candidate.plan().operationId()) && entry.target() == 1
                        && entry.state() == ConstructionJournal.State.COMPLETE);
                    if (complete) {
                        data.putExpansion(developmentId, candidate.next(ExpansionProposal.State.COMPLETE));
                        data.checkpoint(level);
                        return new RemoteModels.StepResult("Expansion complete", List.of(), true);
                    }
                    return idle();
                }
                // An approved plan is re-validated and re-costed each tick; a changed bill blocks
                // and leaves the reviewed proposal untouched.
                validate(level, development, candidate.plan());
                if (!cost(level, development, candidate.plan()).equals(candidate.cost())) {
                    return blocked("Expansion materials changed; preserve the review");
                }
                final var warehouse = MayorLogistics.warehouse(level, developmentId).orElseThrow();
                final var view = WarehouseInventory.resolve(level, warehouse.getTileEntity());
                final var bill = anchorCost(level, development, candidate.plan());
                // Only the anchor bill is drawn here; the upgrade part of the bill is not. The
                // first short item is requested with an id derived from operation id and the
                // item's saved form, so repeated ticks name the same request.
                for (final var need : bill.entrySet()) {
                    if (count(view.inventory(), need.getKey()) >= need.getValue()) continue;
                    final var request = UUID.nameUUIDFromBytes((candidate.plan().operationId()
                        + ":anchor:" + need.getKey().stack().save(level.registryAccess()))
                            .getBytes(StandardCharsets.UTF_8));
                    return MayorSupplyController.ensure(level, developmentId, request,
                        warehouse.getPosition(), need.getKey().stack(), need.getValue());
                }
                view.validate(level);
                // PLACING is recorded and checkpointed before any item leaves the warehouse, so an
                // interrupted payment is seen later instead of replayed.
                data.putExpansion(developmentId, candidate.next(ExpansionProposal.State.PLACING));
                data.checkpoint(level);
                try {
                    for (final var need : bill.entrySet()) {
                        var remaining = need.getValue();
                        // Takes from matching slots in order until the need is met; any extraction
                        // that returns a different count or item aborts the payment.
                        for (int slot = 0; slot < view.inventory().getSlots() && remaining > 0; slot++) {
                            final var current = view.inventory().getStackInSlot(slot);
                            if (!ItemStack.isSameItemSameComponents(current, need.getKey().stack())) continue;
                            final int take = Math.min(current.getCount(), remaining);
                            final var paid = view.inventory().extractItem(slot, take, false);
                            if (paid.getCount() != take || !ItemStack.isSameItemSameComponents(paid,
                                need.getKey().stack())) {
                                throw new IllegalStateException("Expansion payment changed");
                            }
                            remaining -= take;
                        }
                        if (remaining != 0) throw new IllegalStateException("Expansion payment incomplete");
                    }
                    // Marks the warehouse entities changed and flushes them before anything is
                    // placed in the world.
                    view.entities().forEach(net.minecraft.world.level.block.entity.BlockEntity::setChanged);
                    dev.valralin.supply.NativeSupplyCheckpoint.flushAndVerify(level, view.entities());
                    final var placed = candidate.plan();
                    final var placedBlueprint = StructurePacks.getBlueprint(placed.pack(), placed.blueprint(),
                        level.registryAccess());
                    final var placedState = placedBlueprint.getBlockState(placedBlueprint.getPrimaryBlockOffset());
                    final var placedHut = (AbstractBlockHut<?>) placedState.getBlock();
                    // Fills the column from center Y up to, but not including, anchor Y with dirt,
                    // the same count anchorCost billed.
                    for (int y = development.draft().request().center().getY();
                        y < placed.anchor().getY(); y++) {
                        if (!level.setBlockAndUpdate(new BlockPos(placed.anchor().getX(), y,
                            placed.anchor().getZ()), Blocks.DIRT.defaultBlockState())) {
                            throw new IllegalStateException("Support placement failed");
                        }
                    }
                    if (!level.setBlockAndUpdate(placed.anchor(), placedState)) {
                        throw new IllegalStateException("Hut placement failed");
                    }
                    // Lets the hut block run its build-tool placement with the owner as placer and
                    // the plan's pack, blueprint and transform.
                    placedHut.onBlockPlacedByBuildTool(level, placed.anchor(), placedState, owner,
                        new ItemStack(placedHut), placed.transform(), placed.pack(), placed.blueprint());
                    final var colony = warehouse.getColony();
                    final var building = colony.getServerBuildingManager().getBuilding(placed.anchor());
                    // The colony must now hold a level-0 building at the anchor backed by a
                    // colony-building block entity.
                    if (building == null || building.getBuildingLevel() != 0
                        || !(level.getBlockEntity(placed.anchor()) instanceof TileEntityColonyBuilding hut)) {
                        throw new IllegalStateException("Unfinished native hut registration failed");
                    }
                    // Tags the hut with the operation id so the placed block can be matched to
                    // this expansion.
                    hut.getPersistentData().putUUID("valralin:founding_anchor", placed.operationId());
                    hut.setChanged();
                    dev.valralin.supply.NativeSupplyCheckpoint.flushAndVerify(level, List.of(hut));
                    NativeFoundingCheckpoint.save(level, colony);
                    // Re-reads the stored PLACING entry before advancing it to PLACED.
                    data.putExpansion(developmentId, data.expansions(developmentId)
                        .get(placed.operationId()).next(ExpansionProposal.State.PLACED));
                    data.checkpoint(level);
                    return new RemoteModels.StepResult("Paid expansion hut placed", List.of(), true);
                } catch (RuntimeException failure) {
                    final var current = data.find(developmentId).orElseThrow();
                    data.transition(developmentId, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
                    data.checkpoint(level);
                    throw failure;
                }
            } catch (IllegalArgumentException | IllegalStateException failure) {
                return blocked(failure.getMessage() == null ? "Expansion needs review" : failure.getMessage());
            }
        }
        return idle();
    }

    /**
     * Sums stack counts over every slot holding the same item with the same components.
     */
    private static int count(final net.neoforged.neoforge.items.IItemHandler inventory,
        final RemoteModels.ItemKey item) {
        int total = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (ItemStack.isSameItemSameComponents(inventory.getStackInSlot(slot), item.stack())) {
                total += inventory.getStackInSlot(slot).getCount();
            }
        }
        return total;
    }

    /**
     * Result when nothing was done; no reasons and no progress.
     */
    private static RemoteModels.StepResult idle() {
        return new RemoteModels.StepResult("No expansion action", List.of(), false);
    }

    /**
     * Result for a waiting expansion, carrying one human-readable reason.
     */
    private static RemoteModels.StepResult blocked(final String reason) {
        return new RemoteModels.StepResult("Expansion waiting", List.of(reason), false);
    }
}
