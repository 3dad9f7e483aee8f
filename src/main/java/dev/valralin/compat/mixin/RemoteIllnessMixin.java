/*
 * Gives RemoteCare first say over the sick-citizen AI. At the start of the hospital search,
 * travel, hut and waiting stages, RemoteCare.recover may supply a disease state, which then
 * becomes the stage result and skips the original body.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.entity.ai.statemachine.states.IState;
import com.minecolonies.core.entity.ai.minimal.EntityAISickTask;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import dev.valralin.remote.RemoteCare;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityAISickTask.class, remap = false)
public abstract class RemoteIllnessMixin {
    @Shadow
    @Final
    private EntityCitizen citizen;

    @Inject(method = {"searchHospital", "goToHut", "goToHospital", "waitForCure"}, at = @At("HEAD"), cancellable = true)
    private void valraLin$localRecovery(final CallbackInfoReturnable<IState> result) {
        // A null state leaves this stage to run its normal hospital logic.
        final EntityAISickTask.DiseaseState state = RemoteCare.recover(citizen);
        if (state != null) {
            result.setReturnValue(state);
        }
    }
}
