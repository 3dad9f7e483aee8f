/*
 * Lets RemoteCare take over four stages of a citizen's eating AI. Before any of these stages runs,
 * RemoteCare.food is asked for a state. A non-null answer replaces that stage's result and skips
 * its original body, while null leaves the normal eating flow untouched.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.entity.ai.minimal.EntityAIEatTask;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import dev.valralin.remote.RemoteCare;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityAIEatTask.class, remap = false)
public abstract class RemoteDeliveredFoodMixin {
    @Shadow
    @Final
    private EntityCitizen citizen;
    @Shadow
    private IBuilding restaurant;

    @Inject(method = {"goToHut", "searchRestaurant", "goToRestaurant", "getFoodYourself"}, at = @At("HEAD"), cancellable = true)
    private void valraLin$localFood(final CallbackInfoReturnable<EntityAIEatTask.EatingState> result) {
        final EntityAIEatTask.EatingState state = RemoteCare.food(citizen);
        if (state != null) {
            // Clears the shadowed restaurant when the stage is taken over, so the task no longer
            // holds the restaurant it picked earlier.
            restaurant = null;
            result.setReturnValue(state);
        }
    }
}
