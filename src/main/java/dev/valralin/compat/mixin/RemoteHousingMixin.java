/*
 * Vetoes housing assignments that RemoteWorkerLocality rejects. Before a citizen is assigned, a
 * living building module asks permitsHome with that citizen and its building, and a refusal
 * returns false without running the assignment.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.modules.AbstractAssignedCitizenModule;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;

import dev.valralin.remote.RemoteWorkerLocality;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractAssignedCitizenModule.class, remap = false)
public abstract class RemoteHousingMixin {
    @Inject(method = "assignCitizen", at = @At("HEAD"), cancellable = true)
    private void valraLin$localHome(final ICitizenData citizen, final CallbackInfoReturnable<Boolean> result) {
        // The hook sits on the shared base module class, so the instanceof check limits the veto
        // to living modules; every other module type passes straight through.
        if ((Object) this instanceof LivingBuildingModule home && !RemoteWorkerLocality.permitsHome(citizen, home.getBuilding())) {
            result.setReturnValue(false);
        }
    }
}
