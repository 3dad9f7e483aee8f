/*
 * Applies NativeCourierGuard's stock check to three entry points of the warehouse resolver base
 * class: checking, attempting and resolving a request. Each hook runs at method start. On refusal
 * it returns false, returns a null token list, or cancels the void resolve, so each original body
 * is skipped.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractWarehouseRequestResolver;

import dev.valralin.supply.NativeCourierGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractWarehouseRequestResolver.class, remap = false)
public abstract class WarehouseRequestLocalityMixin {
    /**
     * The Object cast lets the mixin reach the target's getLocation. The resolver's in-dimension
     * position is what the guard receives as the warehouse position.
     */
    private boolean allowed(final IRequestManager manager, final IRequest<?> request) {
        return NativeCourierGuard.warehouseStockAllowed(
                manager, ((AbstractWarehouseRequestResolver) (Object) this).getLocation().getInDimensionLocation(), request);
    }

    @Inject(method = "canResolveRequest", at = @At("HEAD"), cancellable = true)
    private void valraLin$stock(final IRequestManager manager, final IRequest<?> request,
            final CallbackInfoReturnable<Boolean> result) {
        if (!allowed(manager, request)) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "attemptResolveRequest", at = @At("HEAD"), cancellable = true)
    private void valraLin$attempt(final IRequestManager manager, final IRequest<?> request,
            final CallbackInfoReturnable<List<IToken<?>>> result) {
        if (!allowed(manager, request)) {
            // On refusal the result is null, not an empty list, and the original attempt logic is
            // skipped.
            result.setReturnValue(null);
        }
    }

    @Inject(method = "resolveRequest", at = @At("HEAD"), cancellable = true)
    private void valraLin$resolve(final IRequestManager manager, final IRequest<?> request,
            final CallbackInfo info) {
        if (!allowed(manager, request)) {
            // resolveRequest returns nothing, so refusal is expressed by cancelling, which skips
            // the whole resolve body.
            info.cancel();
        }
    }
}
