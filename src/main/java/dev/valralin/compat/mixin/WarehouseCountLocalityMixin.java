/*
 * Hides warehouse stock from both warehouse request resolvers when NativeCourierGuard refuses it.
 * Before the internal count is taken, the guard is asked with the colony's request manager, the
 * warehouse position and the request, and a refusal reports zero items.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.requestsystem.resolvers.WarehouseConcreteRequestResolver;
import com.minecolonies.core.colony.requestsystem.resolvers.WarehouseRequestResolver;

import dev.valralin.supply.NativeCourierGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {
        WarehouseRequestResolver.class,
        WarehouseConcreteRequestResolver.class
}, remap = false)
public abstract class WarehouseCountLocalityMixin {
    @Inject(method = "getWarehouseInternalCount", at = @At("HEAD"), cancellable = true)
    private void valraLin$count(
            final BuildingWareHouse warehouse, final IRequest<?> request,
            final CallbackInfoReturnable<Integer> result) {
        if (!NativeCourierGuard.warehouseStockAllowed(
                warehouse.getColony().getRequestManager(), warehouse.getPosition(), request)) {
            // A count of zero makes this warehouse look empty for this request while the rest of
            // the resolver runs unchanged.
            result.setReturnValue(0);
        }
    }
}
