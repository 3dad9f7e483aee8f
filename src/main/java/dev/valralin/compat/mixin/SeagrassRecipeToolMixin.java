/*
 * Makes the seagrass plantation module report shears as its required tool every time: the hook
 * runs first, sets shears and cancels, so the original getRequiredTool body never runs.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.equipment.ModEquipmentTypes;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.core.colony.buildings.workerbuildings.plantation.modules.specific.SeagrassPlantModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SeagrassPlantModule.class, remap = false)
public abstract class SeagrassRecipeToolMixin {
    /**
     * require = 1 makes mixin application fail outright if this injection finds no target.
     */
    @Inject(method = "getRequiredTool", at = @At("HEAD"), cancellable = true, require = 1)
    private void valraLin$displayShears(final CallbackInfoReturnable<EquipmentTypeEntry> result) {
        result.setReturnValue(ModEquipmentTypes.shears.get());
    }
}
