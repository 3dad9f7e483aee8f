/*
 * Before the quarrier walks to a construction site on an Arcology Horizons simple or medium quarry
 * shaft, checks its cached standing position workFrom. When the worker is more than 10 blocks from
 * the site and neither workFrom nor the block below it holds fluid or a climbable block, it clears
 * workFrom if both blocks have no collision shape, meaning the footing has been dug out. The walk
 * itself still runs, seeing workFrom as unset.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.BlockPosUtil;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMiner;
import com.minecolonies.core.colony.jobs.JobQuarrier;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.production.EntityAIQuarrier;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forgets an Arcology shaft work position whose footing has been dug away into open air.
 */
@Mixin(value = EntityAIQuarrier.class, remap = false)
public abstract class ArcologyQuarryWorkPositionMixin extends AbstractEntityAIStructureWithWorkOrder<JobQuarrier, BuildingMiner>
{
    protected ArcologyQuarryWorkPositionMixin(final JobQuarrier job)
    {
        super(job);
    }

    @Inject(method = "walkToConstructionSite", at = @At("HEAD"), require = 1)
    private void valraLin$forgetExcavatedFooting(final BlockPos position,
                                                       final CallbackInfoReturnable<Boolean> callback)
    {
        if (workFrom == null)
        {
            // No cached position, nothing to forget.
            return;
        }

        final ICitizenData citizen = job.getCitizen();
        final AbstractEntityCitizen worker = citizen.getEntity().orElse(null);
        // Within 10 blocks of the site the position is kept; e.g. a worker 12 blocks away
        // continues to the checks.
        if (worker == null || BlockPosUtil.getDistance(worker.blockPosition(), position) <= 10.0
            || !(citizen.getWorkBuilding() instanceof final BuildingMiner building))
        {
            return;
        }
        final IBuilderWorkOrder order = building.getWorkOrder();
        if (order == null || !"Arcology Horizons".equals(order.getStructurePack())
            || (!order.getStructurePath().equals("infrastructure/mineshafts/simplequarryshaft1.blueprint")
                && !order.getStructurePath().equals("infrastructure/mineshafts/mediumquarryshaft1.blueprint")))
        {
            return;
        }

        final Level world = worker.level();
        final BlockState feet = world.getBlockState(workFrom);
        final BlockState support = world.getBlockState(workFrom.below());
        // Ladders, vines and fluid all count as something the worker can stand in, so the position
        // is kept.
        if (feet.is(BlockTags.CLIMBABLE) || support.is(BlockTags.CLIMBABLE)
            || !world.getFluidState(workFrom).isEmpty() || !world.getFluidState(workFrom.below()).isEmpty())
        {
            return;
        }
        // Both shapes empty means air at the feet and below; solid ground under the feet keeps the
        // position.
        if (feet.getCollisionShape(world, workFrom).isEmpty()
            && support.getCollisionShape(world, workFrom.below()).isEmpty())
        {
            workFrom = null;
        }
    }
}
