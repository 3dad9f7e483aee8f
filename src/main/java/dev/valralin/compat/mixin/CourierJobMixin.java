/*
 * Hooks the courier job so that task picking and batching go through the courier guard, and so
 * other code can ask whether the courier is partway through a delivery. getCurrentTask takes its
 * warehouse queue from the guard instead of the module's mutable list. The result of
 * getTaskListWithSameDestination is filtered down to requests the guard allows for this courier.
 * The ongoing-delivery query reads the job's request-system data store through the shadowed
 * accessor.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.requestsystem.data.IRequestSystemDeliveryManJobDataStore;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.WarehouseRequestQueueModule;
import com.minecolonies.core.colony.jobs.JobDeliveryman;

import dev.valralin.supply.CourierDeliveryState;
import dev.valralin.supply.NativeCourierGuard;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the courier's task selection and same-destination batching through the shared courier
 * guard, and exposes whether the courier still has an ongoing delivery in its queue.
 */
@Mixin(value = JobDeliveryman.class, remap = false)
public abstract class CourierJobMixin implements CourierDeliveryState {
    /**
     * Shadow stub bound to the job's own private accessor. Once the mixin is applied, this body
     * never runs.
     */
    @Shadow
    private IRequestSystemDeliveryManJobDataStore getDataStore() {
        throw new AssertionError();
    }

    @Override
    public boolean valraLin$hasOngoingDelivery() {
        // True when any token in the queue also appears among the ongoing deliveries, and false
        // for an empty queue. Example: a queue of [A, B] with ongoing {B} gives true.
        return this.getDataStore().getQueue().stream().anyMatch(this.getDataStore().getOngoingDeliveries()::contains);
    }

    /** The warehouse queue used for task selection is supplied by the courier guard. */
    @Redirect(method = "getCurrentTask", at = @At(value = "INVOKE",
            target = "Lcom/minecolonies/core/colony/buildings/modules/WarehouseRequestQueueModule;getMutableRequestList()Ljava/util/List;"))
    private List<IToken<?>> valraLin$localQueue(final WarehouseRequestQueueModule module) {
        // The list the guard returns becomes the list that getCurrentTask iterates, in place of
        // the module's own list.
        return NativeCourierGuard.selectionQueue((JobDeliveryman) (Object) this, module);
    }

    @Inject(method = "getTaskListWithSameDestination", at = @At("RETURN"), cancellable = true)
    private void valraLin$batch(final IRequest<? extends Delivery> request,
            final CallbackInfoReturnable<List<IRequest<? extends Delivery>>> cir) {
        // Runs after batching, so the original same-destination list is built first and then
        // narrowed. Requests the guard denies are dropped, the remaining ones keep their order,
        // and toList yields a new unmodifiable list.
        cir.setReturnValue(cir.getReturnValue().stream()
                .filter(r -> NativeCourierGuard.checkRequest((JobDeliveryman) (Object) this, r).allowed())
                .toList());
    }
}
