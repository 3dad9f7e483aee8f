/*
 * Moves a settlement's planned buildings through MineColonies construction, keeping a persistent
 * journal for each build. next picks the first unfinished plan in a fixed role order. queue and
 * queueUpgrade run a chain of checks, then record an INTENT entry and checkpoint it before asking
 * the colony for the native upgrade. When exactly one matching order appears, the entry is
 * promoted to QUEUED with the native order id. reconcile later reads that id to mark the entry
 * COMPLETE, report the builder still working, or move the entry and settlement into recovery for
 * review.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import dev.valralin.mayor.MayorProposals;
import dev.valralin.mayor.MayorService;
import dev.valralin.mayor.MayorUpgrades;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

public final class RemoteConstruction {
    private RemoteConstruction() {}

    /**
     * Sorts plans as builder, warehouse, courier, home, then every other role; the sort is stable,
     * so plans sharing a role keep their stored order. It returns the first plan whose hut is
     * missing, below its target level or not yet built, and is empty once all are done. An unknown
     * id throws from orElseThrow.
     */
    public static Optional<RemoteModels.BuildingPlan> next(ServerLevel level, UUID id) {
        var development = RemoteDevelopmentData.get(level).find(id).orElseThrow();
        var colony = colony(level, development);
        return RemoteDevelopmentData.get(level).buildings(development.id()).stream()
                .sorted(java.util.Comparator.comparingInt(plan -> plan.role().equals("builder") ? 0
                        : plan.role().equals("warehouse") ? 1 : plan.role().equals("courier") ? 2
                        : plan.role().equals("home") ? 3
                        : 4))
                .filter(plan -> {
                    // A null hut means nothing is registered at the anchor yet, which counts as
                    // unfinished.
                    var building = colony.getServerBuildingManager().getBuilding(plan.anchor());
                    return building == null || building.getBuildingLevel() < plan.targetLevel()
                            || !building.isBuilt();
                })
                .findFirst();
    }

    /**
     * A plain build passes no upgrade entry, so the target comes from the plan and the empty-site
     * check applies.
     */
    public static RemoteModels.StepResult queue(ServerLevel level, UUID id, UUID operation) {
        return queue(level, id, operation, null);
    }

    /**
     * The proposal must exist, belong to this settlement and be APPROVED; its building field is
     * then used as the operation id, so it must match a plan's operationId.
     */
    public static RemoteModels.StepResult queueUpgrade(ServerLevel level, UUID id, UUID proposal) {
        var approved = MayorProposals.get(level).entries().get(proposal);
        if (approved == null || !approved.settlement().equals(id)
                || approved.state() != MayorProposals.State.APPROVED) {
            return blocked("Upgrade needs owner approval");
        }
        return queue(level, id, approved.building(), approved);
    }

    /**
     * The checks run from cheapest to most invasive; nothing is written to the journal until every
     * check has passed.
     */
    private static RemoteModels.StepResult queue(ServerLevel level, UUID id, UUID operation,
                                                 MayorProposals.Entry upgrade) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(id).orElseThrow();
        try {
            // STAGING and BUILDING accept any operation, while OPERATING accepts only approved
            // upgrades.
            if (!java.util.Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING)
                    .contains(development.phase())
                    && (upgrade == null || development.phase() != RemoteModels.Phase.OPERATING)) {
                return blocked("Settlement is not ready for construction");
            }
            if (!MayorService.available(level, id)) {
                return blocked("Needs Mayor");
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(development.owner());
            var colony = colony(level, development);
            // The owner must be online in this same level, the settlement must hold terrain
            // tickets, and the colony's owner must still be the development owner.
            if (owner == null || owner.serverLevel() != level
                    || !RemoteTickets.snapshot(level).containsKey(id)
                    || !development.owner().equals(colony.getPermissions().getOwner())) {
                return blocked("Waiting for owner and approved terrain");
            }
            // The IllegalArgumentException thrown here is turned into a blocked result by the
            // outer catch.
            var plan = RemoteDevelopmentData.get(level).buildings(development.id()).stream()
                    .filter(value -> value.operationId().equals(operation)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unapproved building"));
            int target = upgrade == null ? plan.targetLevel() : upgrade.target();
            var planned = new ConstructionJournal.Entry(operation, target, ConstructionJournal.State.INTENT, 0);
            var existing = data.construction(id).get(planned.operation());
            // A second request for an operation already in the journal reports its status through
            // reconcile instead of queueing it twice.
            if (existing != null) {
                return reconcile(level, id);
            }
            // Plain builds must follow next's order, so a home cannot be queued while the builder
            // hut is still below its target.
            if (upgrade == null && next(level, id).filter(value -> value.operationId().equals(operation)).isEmpty()) {
                return blocked("Complete the earlier settlement buildings first");
            }
            // Only one unfinished operation may exist per settlement at a time.
            if (data.construction(id).values().stream()
                    .anyMatch(entry -> entry.state() != ConstructionJournal.State.COMPLETE)) {
                return blocked("An existing construction operation needs attention");
            }
            FoundingPlacement.validatePack(level, development);
            if (!FoundingPlacement.isPaidAnchor(level, plan)) {
                return blocked("Original paid hut is unavailable");
            }
            var building = colony.getServerBuildingManager().getBuilding(plan.anchor());
            var builderPlan = RemoteDevelopmentData.get(level).buildings(development.id()).stream()
                    .filter(value -> value.role().equals("builder")).findFirst().orElseThrow();
            var builder = colony.getServerBuildingManager().getBuilding(builderPlan.anchor());
            if (building == null || builder == null || !FoundingPlacement.isPaidAnchor(level, builderPlan)) {
                return blocked("Needs original local builder hut");
            }
            // The hut must sit exactly one level below the target: a first build (target 1) needs
            // level 0, and an upgrade to 3 needs level 2.
            if (building.getBuildingLevel() != target - 1) {
                return blocked("Building level changed; review construction");
            }
            // The builder hut may raise itself. Any other hut needs a built builder hut at least
            // at the target level, so a warehouse going to 2 needs the builder at 2 or higher.
            if (!plan.role().equals("builder")
                    && (!builder.isBuilt() || builder.getBuildingLevel() < target)) {
                return blocked("Builder hut must be completed first");
            }
            // Any order already at this anchor or claimed by the builder hut would make the order
            // created below ambiguous, so the request stops here.
            for (var existingOrder : colony.getWorkManager().getWorkOrders().values()) {
                if (existingOrder.getLocation().equals(plan.anchor())
                        || existingOrder.getClaimedBy().equals(builderPlan.anchor())) {
                    return blocked("Existing player work order needs attention");
                }
            }
            if (upgrade == null) {
                validateEmptySite(level, development, plan);
            } else {
                MayorUpgrades.validateApproved(level, development, upgrade);
            }
            // The roster's citizen id is accepted only if that citizen's UUID matches the one
            // recorded for it in the approved party.
            int builderId = FoundingRoster.member(data, id, FoundingRoster.Role.BUILDER)
                    .orElseThrow().citizenId();
            var builderCitizen = colony.getCitizenManager().getCivilian(builderId);
            if (builderCitizen == null || !builderCitizen.getUUID().equals(data.approvedParty(id).get(builderId))) {
                return blocked("Original builder unavailable");
            }
            var worker = builder.getFirstModuleOccurance(WorkerBuildingModule.class);
            // If the builder is not already assigned, it is assigned only when it has no job and
            // the assignment succeeds.
            if (!worker.hasAssignedCitizen(builderCitizen)
                    && (builderCitizen.getJob() != null || !worker.assignCitizen(builderCitizen))) {
                return blocked("Local builder is unavailable or assigned elsewhere");
            }
            validateNativeRequirements(building);
            // The intent is persisted before the native call, so an interruption leaves an INTENT
            // entry; reconcile will not auto-resolve that entry and asks for review instead.
            data.putConstruction(id, planned);
            data.checkpoint(level);
            try {
                building.requestUpgrade(owner, builderPlan.anchor());
                var orders = colony.getWorkManager().getWorkOrders().values().stream()
                        .filter(value -> value.getLocation().equals(plan.anchor())).toList();
                // the native request must yield exactly one order, claimed by the settlement's builder
                if (orders.size() != 1 || !(orders.getFirst() instanceof WorkOrderBuilding order)
                        || order.getTargetLevel() != target
                        || !order.getClaimedBy().equals(builderPlan.anchor())) {
                    throw new IllegalStateException("Native construction requirements refused the order; review research and builder level");
                }
                // The native colony state is checkpointed first; the QUEUED entry then stores the
                // order id that reconcile looks up later.
                NativeFoundingCheckpoint.save(level, colony);
                data.putConstruction(id, new ConstructionJournal.Entry(operation,
                        target, ConstructionJournal.State.QUEUED, order.getID()));
                // An OPERATING settlement reaches this point only through an approved upgrade;
                // both OPERATING and STAGING move to BUILDING at the current revision.
                if (development.phase() == RemoteModels.Phase.STAGING
                        || development.phase() == RemoteModels.Phase.OPERATING) {
                    data.transition(id, development.revision(), RemoteModels.Phase.BUILDING);
                }
                data.checkpoint(level);
                return new RemoteModels.StepResult("Construction queued", java.util.List.of(), true);
            } catch (RuntimeException failure) {
                data.putConstruction(id, data.construction(id).get(planned.operation())
                        .state(ConstructionJournal.State.RECOVERY));
                recover(level, id);
                throw failure;
            }
        } catch (IllegalArgumentException | IllegalStateException failure) {
            return blocked(failure.getMessage());
        }
    }

    /**
     * Repeats the phase, owner, ticket and Mayor gates from queue, then acts on the first journal
     * entry that is not COMPLETE and returns at once. When no such entry exists, it reports
     * readiness for the next building.
     */
    public static RemoteModels.StepResult reconcile(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(id).orElseThrow();
        var colony = colony(level, development);
        if (!java.util.Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING)
                .contains(development.phase())) {
            return blocked("Settlement is not ready for construction");
        }
        var owner = level.getServer().getPlayerList().getPlayer(development.owner());
        if (owner == null || owner.serverLevel() != level || !development.owner().equals(colony.getPermissions().getOwner())
                || !RemoteTickets.snapshot(level).containsKey(id)) {
            return blocked("Waiting for owner and approved terrain");
        }
        if (!MayorService.available(level, id)) {
            return blocked("Needs Mayor");
        }
        for (var entry : data.construction(id).values()) {
            if (entry.state() == ConstructionJournal.State.COMPLETE) {
                continue;
            }
            // INTENT and RECOVERY entries mean an interrupted queue, so they are left for review
            // rather than guessed at.
            if (entry.state() != ConstructionJournal.State.QUEUED) {
                return blocked("Interrupted construction requires review");
            }
            var plan = RemoteDevelopmentData.get(level).buildings(development.id()).stream()
                    .filter(value -> value.operationId().equals(entry.building())).findFirst().orElseThrow();
            var building = colony.getServerBuildingManager().getBuilding(plan.anchor());
            // Hut state is not judged while its chunk is unloaded.
            if (!level.hasChunkAt(plan.anchor())) {
                return blocked("Waiting for local hut to load");
            }
            var order = colony.getWorkManager().getWorkOrder(entry.nativeOrder());
            // The operation finishes when the paid hut is built at the target level and its native
            // order no longer exists.
            if (FoundingPlacement.isPaidAnchor(level, plan) && building != null && building.isBuilt()
                    && building.getBuildingLevel() == entry.target() && order == null) {
                NativeFoundingCheckpoint.save(level, colony);
                data.putConstruction(id, entry.state(ConstructionJournal.State.COMPLETE));
                data.checkpoint(level);
                return new RemoteModels.StepResult("Construction complete", java.util.List.of(), true);
            }
            var builderPlan = RemoteDevelopmentData.get(level).buildings(development.id()).stream()
                    .filter(value -> value.role().equals("builder")).findFirst().orElseThrow();
            // A surviving order counts as progress only while its location, target level and
            // claiming builder still match what was queued.
            if (order instanceof WorkOrderBuilding && order.getLocation().equals(plan.anchor())
                    && order.getTargetLevel() == entry.target() && order.getClaimedBy().equals(builderPlan.anchor())
                    && FoundingPlacement.isPaidAnchor(level, plan)) {
                return new RemoteModels.StepResult("Builder working", java.util.List.of(), false);
            }
            // Any other mismatch, such as a missing, retargeted or reclaimed order, sends the
            // entry and settlement into recovery.
            data.putConstruction(id, entry.state(ConstructionJournal.State.RECOVERY));
            recover(level, id);
            return blocked("Native work order changed or was cancelled; review before continuing");
        }
        return new RemoteModels.StepResult("Ready for next building", java.util.List.of(), false);
    }

    /**
     * Research is checked first: when the building's research effect exists, its strength must
     * exceed the current level. For example, strength 2 allows a level 1 hut to upgrade but blocks
     * a level 2 hut. A hut at max level is refused. A level 0 hut needs a built parent, and a
     * higher hut must stay below its parent's level unless the parent is already at max.
     */
    public static void validateNativeRequirements(IBuilding building) {
        var colony = building.getColony();
        var research = colony.getResearchManager().getResearchEffectIdFrom(building.getBuildingType().getBuildingBlock());
        var tree = com.minecolonies.api.MinecoloniesAPIProxy.getInstance().getGlobalResearchTree();
        if (tree.hasResearchEffect(research)
                && colony.getResearchManager().getResearchEffects().getEffectStrength(research)
                <= building.getBuildingLevel()) {
            throw new IllegalArgumentException("Complete the native research for this building level first");
        }
        var parent = colony.getServerBuildingManager().getBuilding(building.getParent());
        if (building.getBuildingLevel() >= building.getMaxBuildingLevel()
                || (parent != null
                && (building.getBuildingLevel() == 0
                ? parent.getBuildingLevel() <= 0
                : building.getBuildingLevel() >= parent.getBuildingLevel()
                && parent.getBuildingLevel() < parent.getMaxBuildingLevel()))) {
            throw new IllegalArgumentException("Native building or parent level does not permit this upgrade");
        }
    }

    /**
     * Only first builds (target 1) reach here. Every block in the upgrade volume must be loaded,
     * inside the world border, and in a chunk both claimed by this colony and recorded as a
     * confirmed claim; the anchor block itself is exempt from the obstruction checks.
     */
    private static void validateEmptySite(ServerLevel level, RemoteModels.Development development,
                                          RemoteModels.BuildingPlan plan) {
        if (plan.targetLevel() != 1) {
            throw new IllegalArgumentException("Upgrade requires a separate approved review");
        }
        var bounds = plan.upgradeVolume();
        var data = RemoteDevelopmentData.get(level);
        for (BlockPos position : BlockPos.betweenClosed(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
            var claim = com.minecolonies.api.colony.IColonyManager.getInstance()
                    .getClaimData(level.dimension(), new ChunkPos(position));
            if (!level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position) || claim == null
                    || claim.getOwningColony() != development.draft().request().colonyId()
                    || !data.confirmedClaims(development.id()).contains(new ChunkPos(position))) {
                throw new IllegalArgumentException("Construction land is unavailable or ownership changed");
            }
            if (position.equals(plan.anchor())) {
                continue;
            }
            // a dirt column below the anchor, down to the settlement center, is tolerated
            boolean anchorSupport = position.getX() == plan.anchor().getX()
                    && position.getZ() == plan.anchor().getZ()
                    && position.getY() < plan.anchor().getY()
                    && position.getY() >= development.draft().request().center().getY()
                    && level.getBlockState(position).is(Blocks.DIRT);
            // Block entities, fluids and any collision shape all count as obstructions; with the
            // anchor at Y 70 and the center at Y 64, dirt at Y 64 to 69 directly beneath it is
            // allowed.
            if (!anchorSupport && (level.getBlockEntity(position) != null || !level.getFluidState(position).isEmpty()
                    || !level.getBlockState(position).getCollisionShape(level, position).isEmpty())) {
                throw new IllegalArgumentException("Construction area changed; preserve the obstruction and review");
            }
            // Each block in the bottom layer needs a sturdy upward face below it.
            if (position.getY() == bounds.minY() && !level.getBlockState(position.below())
                    .isFaceSturdy(level, position.below(), Direction.UP)) {
                throw new IllegalArgumentException("Construction floor is unsupported");
            }
        }
    }

    /**
     * A missing colony raises a NullPointerException with this message, which queue's catch does
     * not convert into a blocked result.
     */
    private static IColony colony(ServerLevel level, RemoteModels.Development development) {
        return Objects.requireNonNull(com.minecolonies.api.colony.IColonyManager.getInstance()
                .getColonyByDimension(development.draft().request().colonyId(), level.dimension()), "Colony unavailable");
    }

    /**
     * The phase moves only when it is not already RECOVERY_NEEDED, but the checkpoint always runs,
     * so the caller's RECOVERY journal entry is persisted.
     */
    private static void recover(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(id).orElseThrow();
        if (development.phase() != RemoteModels.Phase.RECOVERY_NEEDED) {
            data.transition(id, development.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
        }
        data.checkpoint(level);
    }

    /**
     * A null message, such as one from an exception built without text, falls back to a generic
     * review prompt; blocked results always report false.
     */
    private static RemoteModels.StepResult blocked(String message) {
        return new RemoteModels.StepResult("Construction blocked", java.util.List.of(
                message == null ? "Review construction" : message), false);
    }
}
