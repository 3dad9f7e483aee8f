/*
 * Makes plantation workers pick shears for tall seagrass by running ahead of the worker tool
 * lookup. When the condition holds, the hook sets shears as the result and cancels, so the
 * original lookup is skipped; otherwise the original method runs unchanged.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.equipment.ModEquipmentTypes;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.SettingsModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingPlantation;
import com.minecolonies.core.util.WorkerUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WorkerUtil.class, remap = false)
public abstract class PlanterSeagrassToolsMixin {
    @Inject(method = "getBestToolForBlock", at = @At("HEAD"), cancellable = true, require = 1)
    private static void valraLin$tallSeagrassShears(final BlockState state, final float previousHardness, final AbstractBuilding building, final BlockGetter level, final BlockPos pos, final CallbackInfoReturnable<EquipmentTypeEntry> result) {
        // Shears are chosen only for a plantation and a tall seagrass block. A plantation with no
        // settings module counts as allowing shears, and one that has the module uses its
        // USE_SHEARS value, which defaults to true.
        if (building instanceof BuildingPlantation && state.is(Blocks.TALL_SEAGRASS)
                && (!building.hasModule(SettingsModule.class)
                || building.getFirstModuleOccurance(SettingsModule.class).getSettingValueOrDefault(
                        AbstractBuilding.USE_SHEARS, true))) {
            result.setReturnValue(ModEquipmentTypes.shears.get());
        }
    }
}
