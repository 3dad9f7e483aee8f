/*
 * Hooks the citizen path navigator so a working courier's movement obeys the courier guard at
 * three points. At path dispatch (setPathJob), couriers in a managed district are refused missing,
 * too-distant or denied destinations. At path acceptance (moveTo) and on each tick, the candidate
 * or current path of any working courier is checked. Every denial goes through the same stop
 * routine. The tick also skips stuck handling for managed couriers. valraLin$workingCourier is the
 * shared filter, and its null result switches each check off.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.ai.statemachine.states.CitizenAIState;
import com.minecolonies.api.entity.ai.statemachine.states.IState;
import com.minecolonies.api.entity.pathfinding.IStuckHandler;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.AbstractAdvancedPathNavigate;
import com.minecolonies.core.entity.pathfinding.navigation.MinecoloniesAdvancedPathNavigate;
import com.minecolonies.core.entity.pathfinding.pathjobs.AbstractPathJob;
import com.minecolonies.core.entity.pathfinding.pathresults.PathResult;

import dev.valralin.supply.CourierDistrictPolicy;
import dev.valralin.supply.NativeCourierDistricts;
import dev.valralin.supply.NativeCourierGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Enforces the shared courier guard on a working courier's navigation: path dispatch, path
 * acceptance and each tick. A denied courier stops in place.
 */
@Mixin(value = MinecoloniesAdvancedPathNavigate.class, remap = false)
public abstract class CourierNavigationMixin extends AbstractAdvancedPathNavigate {
    protected CourierNavigationMixin(final Mob mob, final Level level) {
        super(mob, level);
    }

    @Unique
    private boolean valraLin$managed(final EntityCitizen citizen) {
        // A null citizen, meaning the entity is not a working courier, counts as unmanaged.
        if (citizen == null) {
            return false;
        }
        // A citizen with no work building is resolved with a null position, and the resolver's
        // status for that case decides the result. Any status other than UNMANAGED counts as
        // managed.
        final IBuilding work = citizen.getCitizenData().getWorkBuilding();
        return NativeCourierDistricts.resolve((ServerLevel) citizen.level(),
                citizen.getCitizenData().getColony().getID(), work == null ? null : work.getPosition()).status()
                != CourierDistrictPolicy.Status.UNMANAGED;
    }

    /**
     * A managed working courier skips stuck handling, so it is never relocated by stuck recovery.
     */
    @Redirect(
        method = "tick",
        at = @At(value = "INVOKE",
                    target = "Lcom/minecolonies/api/entity/pathfinding/IStuckHandler;checkStuck(Lnet/minecraft/world/entity/ai/navigation/PathNavigation;)V"))
    private void valraLin$noWorkTeleport(final IStuckHandler handler, final PathNavigation navigation) {
        // Non-couriers and idle couriers reach this with null and get normal stuck handling. Only
        // working couriers in a managed district skip it.
        if (!this.valraLin$managed(this.valraLin$workingCourier())) {
            handler.checkStuck(navigation);
        }
    }

    /**
     * Runs before the path job is queued. Setting a null result cancels the dispatch, so no path
     * is computed.
     */
    @Inject(method = "setPathJob", at = @At("HEAD"), cancellable = true)
    private void valraLin$dispatch(final AbstractPathJob job, final BlockPos dest, final double speed,
            final boolean safe, final CallbackInfoReturnable<PathResult> cir) {
        final EntityCitizen citizen = this.valraLin$workingCourier();
        // Unlike the moveTo and tick checks, dispatch is vetted only for managed couriers.
        // Unmanaged working couriers dispatch freely here.
        if (!this.valraLin$managed(citizen)) {
            return;
        }

        // Refuse missing destinations, trips longer than 900 blocks and destinations the guard denies.
        if ((dest == null
                || job.getStart().distSqr(dest) > 810000.0
                || !NativeCourierGuard.checkDestination(citizen, dest).allowed())) {
            // Reached when the destination is null, when it is more than 900 blocks away, or when
            // the guard denies it. Distance is compared as a squared value against 810000 (900
            // squared); a destination 901 blocks along one axis gives 811801 and is refused.
            // Because of the || order, the guard is only asked about destinations that are
            // non-null and in range.
            this.valraLin$stopWork();
            // The caller receives a null PathResult instead of a queued job.
            cir.setReturnValue(null);
        }
    }

    /**
     * A null result is how every check in this class switches off: dispatch treats it as
     * unmanaged, and moveTo and tick test for it directly. Citizen data is checked for null before
     * getJob, so an entity without data yields null instead of failing.
     */
    @Unique
    private EntityCitizen valraLin$workingCourier() {
        // Only a courier citizen whose AI is in WORK or WORKING counts.
        return this.ourEntity instanceof EntityCitizen citizen
                && citizen.getCitizenData() != null
                && citizen.getCitizenData().getJob() instanceof JobDeliveryman
                && (citizen.getCitizenAI().getState() == CitizenAIState.WORK
                || citizen.getCitizenAI().getState() == CitizenAIState.WORKING) ? citizen : null;
    }

    /**
     * Vets the path about to be accepted. On denial the courier is stopped and false is returned,
     * as if moveTo had failed.
     */
    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z", at = @At("HEAD"), cancellable = true)
    private void valraLin$accept(final Path candidate, final double speed, final CallbackInfoReturnable<Boolean> cir) {
        final EntityCitizen citizen = this.valraLin$workingCourier();
        // Any working courier is checked here, managed or not. Whether an unmanaged courier passes
        // is left to checkPath.
        if (citizen != null && !NativeCourierGuard.checkPath(citizen, candidate).allowed()) {
            this.valraLin$stopWork();
            cir.setReturnValue(false);
        }
    }

    /**
     * Runs at the head of tick, ahead of the checkStuck redirect. A denied courier's tick is
     * cancelled before any movement or stuck handling runs.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void valraLin$advance(final CallbackInfo ci) {
        final EntityCitizen citizen = this.valraLin$workingCourier();
        // The current path is checked again on every tick, so a path accepted earlier is dropped
        // as soon as the guard stops allowing it.
        if (citizen != null && !NativeCourierGuard.checkPath(citizen, this.getPath()).allowed()) {
            this.valraLin$stopWork();
            ci.cancel();
        }
    }

    @Unique
    private void valraLin$stopWork() {
        // stop clears the path. The move target is then set to the entity's own position at speed
        // 0, so the move control does not keep heading toward an earlier target.
        this.stop();
        this.ourEntity.getMoveControl().setWantedPosition(this.ourEntity.getX(), this.ourEntity.getY(), this.ourEntity.getZ(), 0.0D);
        final Vec3 velocity = this.ourEntity.getDeltaMovement();
        // Only horizontal velocity is zeroed. The vertical part is kept, so a courier that is
        // rising or falling continues to do so.
        this.ourEntity.setDeltaMovement(0.0D, velocity.y, 0.0D);
    }
}
