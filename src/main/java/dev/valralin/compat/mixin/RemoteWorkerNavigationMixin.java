/*
 * Stops colony citizens from starting paths that RemoteWorkerLocality rejects. Before a path job
 * is set, the destination is checked against the citizen's data. A rejected destination halts
 * navigation and returns no path result instead of starting the job.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.AbstractAdvancedPathNavigate;
import com.minecolonies.core.entity.pathfinding.navigation.MinecoloniesAdvancedPathNavigate;
import com.minecolonies.core.entity.pathfinding.pathjobs.AbstractPathJob;
import com.minecolonies.core.entity.pathfinding.pathresults.PathResult;

import dev.valralin.remote.RemoteWorkerLocality;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MinecoloniesAdvancedPathNavigate.class, remap = false)
public abstract class RemoteWorkerNavigationMixin extends AbstractAdvancedPathNavigate {
    /**
     * Extending the navigator base class lets ourEntity and stop() resolve; this constructor
     * exists only to satisfy that superclass.
     */
    protected RemoteWorkerNavigationMixin(final Mob entity, final Level world) {
        super(entity, world);
    }

    @Inject(method = "setPathJob", at = @At("HEAD"), cancellable = true)
    private void valraLin$localDestination(
            final AbstractPathJob job, final BlockPos destination, final double speed,
            final boolean endMoveToWithOffset, final CallbackInfoReturnable<PathResult<?>> result) {
        // A null destination or a mob that is not a citizen skips the check, so the original
        // setPathJob runs.
        if (destination != null && ourEntity instanceof AbstractEntityCitizen citizen
                && !RemoteWorkerLocality.permits(citizen.getCitizenData(), destination)) {
            // Stopping first clears any path in progress, so the citizen does not keep walking
            // toward an earlier target while this request returns null.
            stop();
            result.setReturnValue(null);
        }
    }
}
