/*
 * Holds the courier worker AI in place while the courier guard denies work, and steers dumping
 * back into delivery while an ongoing delivery remains. The five state handlers are intercepted at
 * their head. On denial, navigation stops, a delay of 100 is set and the current state is
 * returned, so the state machine stays where it is and tries again later. checkIfExecute, building
 * pickup and block-entity gathering likewise return false. valraLin$ready runs the guard check and
 * writes the denial reason into the citizen's visible status.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingDeliveryman;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIInteract;
import com.minecolonies.core.entity.ai.workers.service.EntityAIWorkDeliveryman;

import dev.valralin.supply.CourierDeliveryState;
import dev.valralin.supply.CourierDistrictPolicy;
import dev.valralin.supply.NativeCourierDistricts;
import dev.valralin.supply.NativeCourierGuard;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks every courier work action while the shared courier guard denies work. Returning the
 * current AI state keeps the courier where it is until work is allowed again.
 */
@Mixin(value = EntityAIWorkDeliveryman.class, remap = false)
public abstract class CourierWorkMixin extends AbstractEntityAIInteract<JobDeliveryman, BuildingDeliveryman> {
    protected CourierWorkMixin(final JobDeliveryman job) {
        super(job);
    }

    /**
     * Calls checkWork once and uses that one decision for both the status update and the return
     * value, so the two cannot disagree.
     */
    @Unique
    private boolean valraLin$ready() {
        final CourierDistrictPolicy.Decision decision = NativeCourierGuard.checkWork(this.worker);
        if (!decision.allowed()) {
            // Stop any movement and show the denial reason as the citizen's status.
            this.worker.getNavigation().stop();
            // The icon is the delivery texture from the minecolonies namespace. The text is the
            // guard's reason prefixed with "Delivery waiting: ".
            this.worker.getCitizenData().setVisibleStatus(new VisibleCitizenStatus(ResourceLocation.fromNamespaceAndPath("minecolonies",
                    "textures/icons/work/delivery.png"), "Delivery waiting: " + decision.reason()));
        }
        return decision.allowed();
    }

    /**
     * One injector covers all five handlers, which share the no-argument, IAIState-returning shape
     * this callback needs.
     */
    @Inject(method = {"pickup", "prepareDelivery", "deliver", "dump", "decide"}, at = @At("HEAD"), cancellable = true)
    private void valraLin$work(final CallbackInfoReturnable<IAIState> cir) {
        if (!this.valraLin$ready()) {
            this.worker.getNavigation().stop();
            // The delay postpones the handler's next run, so a denied courier is checked again
            // only after the delay has passed.
            this.setDelay(100);
            // Returning the current state leaves the AI state unchanged, so the same handler is
            // tried again after the delay.
            cir.setReturnValue(this.getState());
        }
    }

    /**
     * Runs only when decide actually executed its body, because the head hook returns early on
     * denial.
     */
    @Inject(method = "decide", at = @At("RETURN"), cancellable = true)
    private void valraLin$resume(final CallbackInfoReturnable<IAIState> cir) {
        // A courier that would dump while still holding an ongoing delivery resumes that delivery
        // instead, provided work is allowed and its building's district is active.
        if (cir.getReturnValue() == AIWorkerState.DUMPING && this.job instanceof CourierDeliveryState state) {
            // Work is checked again here without touching the status. Only a courier that is
            // allowed to work gets redirected.
            if (state.valraLin$hasOngoingDelivery() && NativeCourierGuard.checkWork(this.worker).allowed()) {
                final ServerLevel level = (ServerLevel) this.worker.level();
                // The district is resolved at the courier's own building. The switch happens only
                // when that district is ACTIVE; with any other status, the DUMPING that decide
                // chose stands.
                final CourierDistrictPolicy.Endpoint endpoint = NativeCourierDistricts.resolve(level,
                        this.job.getColony().getID(), this.building.getPosition());
                if (endpoint.status() == CourierDistrictPolicy.Status.ACTIVE) {
                    cir.setReturnValue(AIWorkerState.PREPARE_DELIVERY);
                }
            }
            return;
        }
    }

    /**
     * Returning false keeps the AI from running this worker's tasks while work is denied.
     */
    @Inject(method = "checkIfExecute", at = @At("HEAD"), cancellable = true)
    private void valraLin$execute(final CallbackInfoReturnable<Boolean> cir) {
        if (!this.valraLin$ready()) {
            this.worker.getNavigation().stop();
            cir.setReturnValue(false);
        }
    }

    /**
     * Refuses to gather from a block entity while work is denied, so no items are taken.
     */
    @Inject(method = "gatherIfInTileEntity", at = @At("HEAD"), cancellable = true)
    private void valraLin$gather(final BlockEntity tile, final ItemStack stack, final CallbackInfoReturnable<Boolean> cir) {
        if (!this.valraLin$ready()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Refuses pickups from a building while work is denied.
     */
    @Inject(method = "pickupFromBuilding", at = @At("HEAD"), cancellable = true)
    private void valraLin$pickup(final IBuilding source, final CallbackInfoReturnable<Boolean> cir) {
        if (!this.valraLin$ready()) {
            cir.setReturnValue(false);
        }
    }
}
