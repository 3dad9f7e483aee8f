/*
 * Gates the courier request resolver at three entry points with one eligibility test from the
 * courier guard. The test takes the request manager, the resolver's in-dimension position and the
 * request. When it fails, canResolveRequest returns false, attemptResolveRequest returns null and
 * resolveRequest returns without acting, each before the resolver's own logic runs. Eligible
 * requests pass through untouched, because each hook overrides only on failure.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.requestsystem.resolvers.DeliverymenRequestResolver;

import dev.valralin.supply.NativeCourierGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds the courier resolver's acceptance, resolution attempt and enqueue to the shared courier
 * eligibility check, so ineligible requests are never taken on.
 */
@Mixin(value = DeliverymenRequestResolver.class, remap = false)
public abstract class CourierRequestResolverMixin {
    /**
     * Answering false here reports that this resolver cannot take the request.
     */
    @Inject(method = "canResolveRequest", at = @At("HEAD"), cancellable = true)
    private void valraLin$eligibility(final IRequestManager manager, final IRequest<?> request,
            final CallbackInfoReturnable<Boolean> cir) {
        if (!NativeCourierGuard.eligible(manager,
                ((DeliverymenRequestResolver) (Object) this).getLocation().getInDimensionLocation(), request)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * When the request is ineligible, null is returned in place of the token list the resolver
     * would otherwise build.
     */
    @Inject(method = "attemptResolveRequest", at = @At("HEAD"), cancellable = true)
    private void valraLin$attempt(final IRequestManager manager, final IRequest<?> request,
            final CallbackInfoReturnable<List<IToken<?>>> cir) {
        if (!NativeCourierGuard.eligible(manager,
                ((DeliverymenRequestResolver) (Object) this).getLocation().getInDimensionLocation(), request)) {
            cir.setReturnValue(null);
        }
    }

    /**
     * The same test is repeated at enqueue, so a request that passed the earlier checks but fails
     * now is not queued for a courier.
     */
    @Inject(method = "resolveRequest", at = @At("HEAD"), cancellable = true)
    private void valraLin$enqueue(final IRequestManager manager, final IRequest<?> request, final CallbackInfo ci) {
        if (!NativeCourierGuard.eligible(manager,
                ((DeliverymenRequestResolver) (Object) this).getLocation().getInDimensionLocation(), request)) {
            ci.cancel();
        }
    }
}
