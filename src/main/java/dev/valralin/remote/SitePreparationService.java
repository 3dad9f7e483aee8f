/*
 * Advances terrain preparation by at most one operation per call. It first checks that the caller
 * owns the builder's colony and that the journal still matches the approved plan. It then waits
 * unless the assigned builder is idle, healthy and loaded. If the builder can act on the target
 * from where it stands, a SitePreparationWork attempt is committed between a durable "begun"
 * journal write and a durable "completed" write. Otherwise it searches for a supported spot beside
 * the target and sets a path toward it. Every outcome that does no work returns a StepResult with
 * progress false and a reason.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.jobs.JobBuilder;
import com.minecolonies.core.entity.pathfinding.PathfindingUtils;
import com.minecolonies.core.entity.pathfinding.navigation.MinecoloniesAdvancedPathNavigate;
import com.minecolonies.core.entity.pathfinding.pathjobs.IDestinationPathJob;
import com.minecolonies.core.entity.pathfinding.pathjobs.PathJobMoveToLocation;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Advances one builder by one separately durable terrain operation. */
public final class SitePreparationService {
    private SitePreparationService() {}

    public static RemoteModels.StepResult advance(
        ServerLevel level,
        ServerPlayer owner,
        ICitizenData builder,
        SitePreparationPlan plan,
        SitePreparationJournal journal,
        Consumer<SitePreparationJournal> durableWriter
    ) {
        IColony colony = builder.getColony();
        // The builder's colony, the owner's level and the call's level must all be the same world,
        // and the caller must be the colony's permission owner.
        if (colony.getWorld() != level
            || owner.serverLevel() != level
            || !owner.getUUID().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only the colony owner may authorize terrain work");
        }
        // The journal is tied to the plan by operation count and fingerprint, so any change to the
        // plan after approval stops all work.
        if (!plan.approved()
            || journal.total() != plan.operations().size()
            || !journal.fingerprint().equals(plan.fingerprint())) {
            throw new IllegalArgumentException("Approved terrain plan changed");
        }
        // A pending journal has a "begun" write with no matching "completed" write; no further
        // step runs until recovery clears it.
        if (journal.pending()) return waiting("Interrupted terrain work requires recovery");
        if (journal.cancelled()) {
            return waiting("Terrain preparation cancelled; completed work retained");
        }
        if (journal.finished()) return waiting("Terrain preparation complete");
        // Terrain work only runs while the builder hut has no work order and the builder is not
        // travelling, so it never overlaps normal building.
        if (builder.isChild() || builder.isPaused() || builder.getCitizenDiseaseHandler().getDisease() != null
            || !(builder.getJob() instanceof JobBuilder)
            || !(builder.getWorkBuilding() instanceof AbstractBuildingStructureBuilder hut)
            || hut.getTileEntity() == null || hut.getWorkOrder() != null
            || colony.getTravellingManager().getTravellingTargetFor(builder.getId()).isPresent()) {
            return waiting("Waiting for the assigned healthy builder");
        }
        AbstractEntityCitizen entity = builder.getEntity()
            .filter(e -> e.isAlive() && !e.isRemoved()).orElse(null);
        if (entity == null || entity.level() != level) return waiting("Waiting for the builder to arrive");
        // The journal cursor selects the next operation in plan order.
        SitePreparationPlan.Operation op = plan.operations().get(journal.cursor());
        if (!level.hasChunkAt(op.pos())) return waiting("Waiting for surveyed terrain to load");
        // Validation rejects a fill while any entity occupies the block, so a builder inside the
        // fill space is moved away instead of acting.
        boolean standingInFill = op.kind() == SitePreparationPlan.Kind.FILL
            && entity.getBoundingBox().intersects(new AABB(op.pos()));
        if (!standingInFill && reachable(level, entity, entity.position(), op.pos())) {
            // Operations whose original state is water go through the plan's containment check;
            // prepare rejects any other fluid.
            SitePreparationWork.Attempt attempt = SitePreparationPlan.water(op.original())
                ? SitePreparationWork.prepareContained(level, owner, plan, journal.cursor(), builder.getInventory())
                : SitePreparationWork.prepare(level, owner, op, builder.getInventory());
            // The pending journal is computed before commit so that the same value is written as
            // the intent and later completed as the receipt.
            SitePreparationJournal pending = journal.begin(journal.cursor());
            // Halts any path in progress, now that the builder works from its current spot.
            entity.getNavigation().stop();
            attempt.commit(
                () -> durableWriter.accept(pending),
                () -> {
                    builder.markDirty(0);
                    NativeFoundingCheckpoint.save(level, colony);
                },
                () -> durableWriter.accept(pending.complete(journal.cursor()))
            );
            return new RemoteModels.StepResult(
                op.kind() == SitePreparationPlan.Kind.FILL
                    ? "Builder placing dirt foundation" : "Builder clearing terrain",
                List.of(), true
            );
        }
        // Beyond 64 blocks no standing spot is searched for or walked to.
        if (!entity.blockPosition().closerThan(op.pos(), 64.0)) {
            return waiting("Builder is too far from terrain work");
        }
        MinecoloniesAdvancedPathNavigate nav =
            (MinecoloniesAdvancedPathNavigate) entity.getNavigation();
        BlockPos stand = null;
        // Reuses the destination of a live path if it is still a valid standing spot, which avoids
        // rescanning and replanning on every call.
        if (nav.getPathResult() != null && !nav.getPathResult().failedToReachDestination()
            && nav.getPathResult().getJob() instanceof IDestinationPathJob path
            && standing(level, builder, entity, path.getDestination(), op.pos())) {
            stand = path.getDestination();
        }
        if (stand == null) {
            double nearest = Double.MAX_VALUE;
            // Scans the 7×7×7 cube around the target (343 candidates). The cost is the squared
            // distance plus 16 × height². For example, a spot 2 blocks above the builder's feet
            // adds 16 × 4 = 64, the same as 8 blocks of horizontal distance, so level spots are
            // preferred.
            for (int y = -3; y <= 3; y++)
                for (int x = -3; x <= 3; x++)
                    for (int z = -3; z <= 3; z++) {
                        BlockPos candidate = op.pos().offset(x, y, z);
                        double height = candidate.getY() - entity.blockPosition().getY();
                        double distance = entity.position()
                            .distanceToSqr(net.minecraft.world.phys.Vec3.atBottomCenterOf(candidate))
                            + 16.0 * height * height;
                        if (distance < nearest && standing(level, builder, entity, candidate, op.pos())) {
                            nearest = distance;
                            stand = candidate;
                        }
                    }
        }
        if (stand == null) return waiting("Builder needs supported access to this terrain");
        // A new path job is issued only when navigation is idle or heading elsewhere, so a walk
        // already under way is not restarted.
        if (nav.isDone() || nav.getPathResult() == null
            || !PathJobMoveToLocation.isJobFor(nav.getPathResult().getJob(), stand)) {
            nav.setPathJob(
                new PathJobMoveToLocation(
                    level, PathfindingUtils.prepareStart(entity), stand,
                    (int) entity.getAttributeValue(Attributes.FOLLOW_RANGE), entity
                ),
                stand, 1.0, true
            );
        }
        return waiting("Builder walking to a safe work position");
    }

    /**
     * A valid spot is a loaded, in-bounds, permitted two-block air gap on a dry, natural,
     * top-sturdy block, and it must not contain the target. The target must also be reachable from
     * all four inner corners of the block, so the builder can act wherever it stops inside it.
     */
    private static boolean standing(
        ServerLevel level,
        ICitizenData builder,
        AbstractEntityCitizen entity,
        BlockPos stand,
        BlockPos target
    ) {
        if (stand == null || stand.equals(target) || stand.above().equals(target)
            || !RemoteWorkerLocality.permits(builder, stand) || !level.hasChunkAt(stand)
            || !level.getWorldBorder().isWithinBounds(stand) || level.isOutsideBuildHeight(stand.above())
            || !level.isEmptyBlock(stand) || !level.isEmptyBlock(stand.above())
            || !level.getFluidState(stand.below()).isEmpty()
            || !SitePreparationPlan.natural(level.getBlockState(stand.below()))
            || !level.getBlockState(stand.below()).isFaceSturdy(level, stand.below(), Direction.UP)) {
            return false;
        }
        // Rejects the current position whenever advance would have fallen through from it; without
        // this, the builder could be sent to where it already stands and never make progress.
        if (stand.equals(entity.blockPosition())) {
            if (!reachable(level, entity, entity.position(), target)
                || entity.getBoundingBox().intersects(new AABB(target))) {
                return false;
            }
        }
        for (double x : new double[] {0.1, 0.9})
            for (double z : new double[] {0.1, 0.9})
                if (!reachable(level, entity,
                    new net.minecraft.world.phys.Vec3(stand.getX() + x, stand.getY(), stand.getZ() + z),
                    target)) return false;
        return true;
    }

    /**
     * The target must lie within 4 blocks (16 squared) of the given feet position. A collider-only
     * ray from eye height to the target centre must then hit nothing, or hit the target itself.
     * Fluids are ignored.
     */
    private static boolean reachable(
        ServerLevel level,
        AbstractEntityCitizen entity,
        net.minecraft.world.phys.Vec3 feet,
        BlockPos target
    ) {
        if (feet.distanceToSqr(Vec3.atCenterOf(target)) > 16.0) return false;
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
            feet.add(0, entity.getEyeHeight(), 0), Vec3.atCenterOf(target),
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, entity
        ));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
            || hit.getBlockPos().equals(target);
    }

    private static RemoteModels.StepResult waiting(String message) {
        return new RemoteModels.StepResult(message, List.of(), false);
    }
}
