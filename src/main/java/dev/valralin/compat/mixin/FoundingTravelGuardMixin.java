/*
 * Suppresses the citizen entity update while founding travel or a survey holds the citizen back
 * from spawning. Either check alone is enough, and SurveyService is asked only when FoundingTravel
 * does not block. When neither blocks, the update runs normally.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.CitizenData;

import dev.valralin.remote.FoundingTravel;
import dev.valralin.surveyor.SurveyService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the citizen entity update while founding travel or a survey blocks the citizen from
 * spawning.
 */
@Mixin(value = CitizenData.class, remap = false)
public abstract class FoundingTravelGuardMixin {
    @Inject(method = "updateEntityIfNecessary", at = @At("HEAD"), cancellable = true)
    private void valraLin$guardFoundingArrival(final CallbackInfo ci) {
        // The cast goes through the citizen-data interface, so both services receive the citizen
        // whose update is pending.
        if (FoundingTravel.blocksSpawn((ICitizenData) this)
                || SurveyService.blocksSpawn((ICitizenData) this)) {
            // Cancelling at the head skips the whole update for this call only. The same checks
            // run again on the next call.
            ci.cancel();
        }
    }
}
