package dev.valralin.compat.mixin;

import com.minecolonies.core.colony.buildings.modules.QuarryModule;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends the quarry's additional area downward: a lower corner above y=0 is
 * mirrored to the negative of its height, leaving the other corner unchanged.
 */
@Mixin(value = QuarryModule.class, remap = false)
public abstract class QuarryFootprintMixin {
    /**
     * Adjusts the corners already computed at RETURN rather than replacing the calculation.
     */
    @Inject(method = "getAdditionalCorners", at = @At("RETURN"), cancellable = true, require = 1)
    private void valraLin$descendingQuarryBounds(
            final CallbackInfoReturnable<Tuple<BlockPos, BlockPos>> result) {
        final Tuple<BlockPos, BlockPos> corners = result.getReturnValue();
        final BlockPos minimum = corners.getA();
        // Corners at or below zero are left alone, so y=12 becomes -12 while y=0 or y=-5 stays as
        // is.
        if (minimum.getY() <= 0) {
            return;
        }
        // The X and Z of the lower corner and the whole upper corner are kept.
        result.setReturnValue(new Tuple<>(new BlockPos(
                minimum.getX(), -minimum.getY(), minimum.getZ()), corners.getB()));
    }
}
