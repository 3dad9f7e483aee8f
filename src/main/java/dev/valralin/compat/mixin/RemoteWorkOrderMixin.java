/*
 * Adds a locality veto to building and decoration work orders. Both the normal and the
 * distance-ignoring canBuild variants first call RemoteWorkerLocality.permitsWork with the
 * builder's building and the order's location. A refusal returns false before the original checks
 * run, while a permit leaves those checks to decide.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.colony.workorders.WorkOrderDecoration;

import dev.valralin.remote.RemoteWorkerLocality;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {WorkOrderBuilding.class, WorkOrderDecoration.class}, remap = false)
public abstract class RemoteWorkOrderMixin {
    @Inject(method = "canBuild", at = @At("HEAD"), cancellable = true)
    private void valraLin$localWork(final IBuilding building, final CallbackInfoReturnable<Boolean> result) {
        // The mixin class itself is not a work order, so this is cast to IWorkOrder to read the
        // location of the instance it is merged into.
        if (!RemoteWorkerLocality.permitsWork(building, ((IWorkOrder) this).getLocation())) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "canBuildIgnoringDistance", at = @At("HEAD"), cancellable = true)
    private void valraLin$localManualWork(final IBuilding building, final BlockPos workerLocation, final int level, final CallbackInfoReturnable<Boolean> result) {
        // Applies the same veto as the plain variant; the worker position and level parameters
        // play no part in it.
        if (!RemoteWorkerLocality.permitsWork(building, ((IWorkOrder) this).getLocation())) {
            result.setReturnValue(false);
        }
    }
}
