/*
 * Blocks worker-building assignments that the founding reservation forbids. At the start of
 * assignCitizen, FoundingReservation.permits is asked with the citizen and this module. On refusal
 * the method returns false without assigning; otherwise assignment proceeds unchanged.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;

import dev.valralin.remote.FoundingReservation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Worker-building assignment gate: a citizen that the founding reservation does not permit for
 * this module is refused.
 */
@Mixin(value = WorkerBuildingModule.class, remap = false)
public abstract class FoundingReservationMixin {
    @Inject(method = "assignCitizen", at = @At("HEAD"), cancellable = true)
    private void valraLin$reserveFounders(final ICitizenData citizen,
            final CallbackInfoReturnable<Boolean> result) {
        if (!FoundingReservation.permits(citizen, (WorkerBuildingModule) (Object) this)) {
            // False is returned before the module's own assignment logic runs, so the module is
            // left as it was.
            result.setReturnValue(false);
        }
    }
}
