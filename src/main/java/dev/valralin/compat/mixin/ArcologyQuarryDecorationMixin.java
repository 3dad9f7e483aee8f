/*
 * For the quarrier AI on the Arcology Horizons simple and medium quarry shaft blueprints, forces
 * skipDecorate to true for every blueprint block except ladders and wall torches, so the decorate
 * pass places only those. Other workers, packs and blueprints get the original result.
 */
package dev.valralin.compat.mixin;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlueprintPositionInfo;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure;
import com.minecolonies.core.entity.ai.workers.production.EntityAIQuarrier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Limits the quarrier's decoration pass on Arcology quarry shafts to ladders and wall torches.
 */
@Mixin(value = AbstractEntityAIStructure.class, remap = false)
public abstract class ArcologyQuarryDecorationMixin
{
    @Inject(method = "skipDecorate", at = @At("HEAD"), cancellable = true, require = 1)
    private void valraLin$wallMountedAccessOnly(final BlueprintPositionInfo info, final BlockPos worldPos,
                                                      final IStructureHandler handler,
                                                      final CallbackInfoReturnable<Boolean> callback)
    {
        // Going through Object lets the check compile, since the mixin class is unrelated to
        // EntityAIQuarrier.
        if (!((Object) this instanceof EntityAIQuarrier))
        {
            return;
        }
        final Blueprint blueprint = handler.getBluePrint();
        if (!"Arcology Horizons".equals(blueprint.getPackName())
            || (!"simplequarryshaft1.blueprint".equals(blueprint.getName())
                && !"mediumquarryshaft1.blueprint".equals(blueprint.getName())))
        {
            return;
        }

        final BlockState state = info.getBlockInfo().getState();
        // Ladders and wall torches fall through to the original skipDecorate, which may still skip
        // them.
        if (!state.is(Blocks.LADDER) && !state.is(Blocks.WALL_TORCH))
        {
            callback.setReturnValue(true);
        }
    }
}
