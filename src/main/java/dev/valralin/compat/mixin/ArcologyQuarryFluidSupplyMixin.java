/*
 * At the start of the quarrier's doMining on an Arcology Horizons simple or medium quarry shaft
 * work order, counts how many faces of the block to mine touch fluid. It then makes sure that many
 * of the building's configured fill block are on hand or requested, and if they are not, returns
 * NEEDS_ITEM before any digging happens. It only requests items and places nothing.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMiner;
import com.minecolonies.core.colony.jobs.JobQuarrier;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.production.EntityAIQuarrier;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Requires the configured fill for an Arcology shaft with exposed liquid.
 */
@Mixin(value = EntityAIQuarrier.class, remap = false)
public abstract class ArcologyQuarryFluidSupplyMixin extends AbstractEntityAIStructureWithWorkOrder<JobQuarrier, BuildingMiner>
{
    protected ArcologyQuarryFluidSupplyMixin(final JobQuarrier job)
    {
        super(job);
    }

    @Inject(method = "doMining", at = @At("HEAD"), cancellable = true, require = 1)
    private void valraLin$requireFluidFill(final CallbackInfoReturnable<IAIState> callback)
    {
        // Nothing targeted yet, so there is nothing to check.
        if (blockToMine == null)
        {
            return;
        }
        final IBuilderWorkOrder order = building.getWorkOrder();
        // The structure path must match in full, including its folder.
        if (order == null || !"Arcology Horizons".equals(order.getStructurePack())
            || (!order.getStructurePath().equals("infrastructure/mineshafts/simplequarryshaft1.blueprint")
                && !order.getStructurePath().equals("infrastructure/mineshafts/mediumquarryshaft1.blueprint")))
        {
            return;
        }

        int fluidSides = 0;
        for (final Direction direction : Direction.values())
        {
            // Only the six neighbours are counted, not the target itself; e.g. water to the north
            // and above gives a count of two.
            if (!world.getFluidState(blockToMine.relative(direction)).isEmpty())
            {
                fluidSides++;
            }
        }
        if (fluidSides == 0)
        {
            return;
        }

        final Block fill = building.getSetting(BuildingMiner.FILL_BLOCK).getValue().getBlock();
        if (!checkIfRequestForItemExistOrCreate(new ItemStack(fill), fluidSides, fluidSides))
        {
            // Returning a value cancels doMining for this tick.
            callback.setReturnValue(AIWorkerState.NEEDS_ITEM);
        }
    }
}
