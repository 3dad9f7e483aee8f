/*
 * Intercepts each block placement in the decorate stage of a colony building handler, but only for
 * the Arcology Horizons simple and medium quarry shaft blueprints. When the blueprint wants a
 * ladder or wall torch where the world holds a different, non-air block, it returns a BREAK_BLOCK
 * result instead of placing, so the obstruction is mined first. All other placements reach the
 * normal handleBlockPlacement unchanged.
 */
package dev.valralin.compat.mixin;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.BlockPlacementResult;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlockInfo;
import com.ldtteam.structurize.util.ChangeStorage;
import com.minecolonies.core.entity.ai.workers.util.BuildingProgressStage;
import com.minecolonies.core.entity.ai.workers.util.BuildingStructureHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Breaks blocks standing where an Arcology quarry shaft's ladders or wall torches are decorated.
 */
@Mixin(value = StructurePlacer.class, remap = false)
public abstract class ArcologyQuarryAccessMiningMixin
{
    @Shadow @Final private IStructureHandler handler;

    @Inject(method = "handleBlockPlacement", at = @At("HEAD"), cancellable = true, require = 1)
    private void valraLin$mineAccessObstruction(final Level world, final BlockPos worldPos,
                                                      final ChangeStorage storage, final BlockInfo desired,
                                                      final CallbackInfoReturnable<BlockPlacementResult> callback)
    {
        // Only BuildingStructureHandler exposes a build stage; other handlers and every stage
        // except DECORATE keep the original behaviour.
        if (!(handler instanceof final BuildingStructureHandler<?, ?> buildingHandler)
            || buildingHandler.getStage() != BuildingProgressStage.DECORATE)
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

        final BlockState state = desired.getState();
        final BlockState existing = world.getBlockState(worldPos);
        // Air needs nothing broken, and an identical state is already done; e.g. wanting a ladder
        // over stone breaks the stone, over the same ladder it does not.
        if ((state.is(Blocks.LADDER) || state.is(Blocks.WALL_TORCH))
            && !existing.isAir() && !existing.equals(state))
        {
            // Setting the return value cancels the original placement for this call.
            callback.setReturnValue(new BlockPlacementResult(worldPos, BlockPlacementResult.Result.BREAK_BLOCK));
        }
    }
}
