package dev.valralin.compat.mixin;

import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.jobs.JobBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.builder.EntityAIStructureBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Before the builder mines a breakable block, any lantern hanging beneath it or standing on top of
 * it is mined first through the builder's own {@code mineBlock}, so the lantern is collected
 * instead of dropping when its support disappears. The support block itself is left for a later
 * call.
 */
@Mixin(value = EntityAIStructureBuilder.class, remap = false)
public abstract class BuilderLanternSafetyMixin extends AbstractEntityAIStructureWithWorkOrder<JobBuilder, BuildingBuilder> {
    protected BuilderLanternSafetyMixin(final JobBuilder job) {
        super(job);
    }

    @Inject(method = "mineBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void valraLin$collectAttachedLantern(final BlockPos support, final BlockPos safeStand,
            final CallbackInfoReturnable<Boolean> cir) {
        final BlockState state = this.world.getBlockState(support);
        // Air, bedrock and blocks with a negative destroy speed are left to the original mineBlock
        // unchanged, so no lantern is collected for a block the builder cannot break.
        if (state.isAir() || state.is(Blocks.BEDROCK) || state.getDestroySpeed(this.world, support) < 0) {
            return;
        }

        // true looks below for a hanging lantern, false looks above for a standing one; at most
        // one lantern is taken per call.
        for (final boolean hanging : new boolean[]{true, false}) {
            final BlockPos pos = hanging ? support.below() : support.above();
            final BlockState lamp = this.world.getBlockState(pos);
            // HANGING must match the side, so a standing lantern below or a hanging lantern above
            // is ignored.
            if (lamp.getBlock() instanceof LanternBlock && lamp.getValue(LanternBlock.HANGING) == hanging) {
                this.mineBlock(pos, safeStand, true, true, null);
                // Returning false reports the support as not mined in this call.
                cir.setReturnValue(false);
                return;
            }
        }
    }
}
