/*
 * Seals fluid next to a block just before the miner AI calls mineBlock, in both shaft mining and
 * structure mining, but only for the Arcology Horizons structure pack. It checks the target and
 * its six neighbours, requests the building's configured fill block in the number of fluid
 * positions, and places that block from inventory into each one. If sealing cannot finish because
 * a chunk is unloaded, the items are still requested, or a placement did not remove the fluid, the
 * injection cancels the mining method and returns a state so the dig is tried again later.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMiner;
import com.minecolonies.core.colony.jobs.JobMiner;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.production.EntityAIStructureMiner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Seals fluids around a block with the fill block before the miner digs it in an Arcology structure.
 */
@Mixin(value = EntityAIStructureMiner.class, remap = false)
public abstract class ArcologyMinerFluidSealMixin extends AbstractEntityAIStructureWithWorkOrder<JobMiner, BuildingMiner>
{
    /**
     * Target used for shaft mining; structure mining uses the inherited blockToMine instead.
     */
    @Shadow private BlockPos minerWorkingLocation;

    protected ArcologyMinerFluidSealMixin(final JobMiner job)
    {
        super(job);
    }

    /**
     * Shadow stub: calls are bound to the target class's method, so this body never runs.
     */
    @Shadow
    private void setBlockFromInventory(final BlockPos position, final Block block, final BlockState fallback)
    {
        throw new AssertionError();
    }

    @Inject(
            method = "doShaftMining",
            at = @At(value = "INVOKE", target = "Lcom/minecolonies/core/entity/ai/workers/production/EntityAIStructureMiner;"
                    + "mineBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Z"),
            cancellable = true,
            require = 1)
    private void valraLin$sealBeforeExcavating(final CallbackInfoReturnable<IAIState> callback)
    {
        if (!valraLin$seal(minerWorkingLocation))
        {
            // Keeps the AI in shaft mining so the same step is attempted again after sealing.
            callback.setReturnValue(AIWorkerState.MINER_MINING_SHAFT);
        }
    }

    @Inject(
            method = "doMining",
            at = @At(value = "INVOKE", target = "Lcom/minecolonies/core/entity/ai/workers/production/EntityAIStructureMiner;"
                    + "mineBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Z"),
            cancellable = true,
            require = 1)
    private void valraLin$sealStructureExcavation(final CallbackInfoReturnable<IAIState> callback)
    {
        if (!valraLin$seal(blockToMine))
        {
            // Returns the current state, so doMining is entered again without digging.
            callback.setReturnValue(getState());
        }
    }

    @Unique
    private boolean valraLin$seal(final BlockPos target)
    {
        // True means "go ahead and dig"; other packs and a null target skip sealing.
        if (!"Arcology Horizons".equals(building.getStructurePack()) || target == null)
        {
            return true;
        }

        final List<BlockPos> fluids = new ArrayList<>();
        // Seven positions: the target plus one on each face.
        final List<BlockPos> volume = new ArrayList<>();
        volume.add(target);
        for (final Direction direction : Direction.values())
        {
            volume.add(target.relative(direction));
        }

        for (final BlockPos position : volume)
        {
            if (!world.hasChunkAt(position))
            {
                // Fluid in an unloaded chunk cannot be checked, so the dig waits instead of
                // risking a breach.
                return false;
            }
            if (!world.getFluidState(position).isEmpty())
            {
                // Blocks that hold fluid but cannot be replaced, such as a waterlogged solid
                // block, or that have a block entity, are skipped and not counted.
                if (!world.getBlockState(position).canBeReplaced() || world.getBlockEntity(position) != null)
                {
                    continue;
                }
                fluids.add(position);
            }
        }
        if (fluids.isEmpty())
        {
            return true;
        }

        final Block fill = building.getSetting(BuildingMiner.FILL_BLOCK).getValue().getBlock();
        // Asks for exactly one fill item per fluid position, e.g. three fluid positions request
        // three items; false means they are not on hand yet.
        if (!checkIfRequestForItemExistOrCreate(new ItemStack(fill), fluids.size(), fluids.size()))
        {
            return false;
        }

        for (final BlockPos position : fluids)
        {
            setBlockFromInventory(position, fill, fill.defaultBlockState());
            // Verifies each placement; positions already filled stay filled, and the rest are
            // retried on the next attempt.
            if (!world.getBlockState(position).is(fill) || !world.getFluidState(position).isEmpty())
            {
                return false;
            }
        }
        return true;
    }
}
