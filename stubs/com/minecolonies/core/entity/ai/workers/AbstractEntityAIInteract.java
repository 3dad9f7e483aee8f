// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers;

import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.jobs.AbstractJob;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public abstract class AbstractEntityAIInteract<J extends AbstractJob<?, J>, B extends AbstractBuilding> extends AbstractEntityAIBasic<J, B> {
    protected AbstractEntityAIInteract(J job) { super(job); }

    /** Mines the block at once (no walking or swing time): its drops go to the worker's inventory. */
    public boolean mineBlock(BlockPos blockToMine, BlockPos safeStand, boolean damageTool, boolean getDrops, Runnable blockBreakAction) {
        // damageTool and safeStand are ignored in this stub, unlike MineColonies, where mining
        // wears the worker's tool.
        BlockState state = world.getBlockState(blockToMine);
        if (state.isAir()) return true;
        if (getDrops && world instanceof ServerLevel level)
            for (ItemStack drop : Block.getDrops(state, level, blockToMine, world.getBlockEntity(blockToMine), worker, worker.getMainHandItem()))
                ItemHandlerHelper.insertItem(job.getCitizen().getInventory(), drop, false);
        world.removeBlock(blockToMine, false);
        if (blockBreakAction != null) blockBreakAction.run();
        return true;
    }

    public boolean mineBlock(BlockPos blockToMine, BlockPos safeStand) { return mineBlock(blockToMine, safeStand, true, true, null); }
}
