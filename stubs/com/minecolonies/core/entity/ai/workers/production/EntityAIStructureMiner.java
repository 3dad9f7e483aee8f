// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.production;

import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMiner;
import com.minecolonies.core.colony.jobs.JobMiner;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class EntityAIStructureMiner extends AbstractEntityAIStructureWithWorkOrder<JobMiner, BuildingMiner> {
    private BlockPos minerWorkingLocation;

    public EntityAIStructureMiner(JobMiner job) { super(job); }
    @Override public Class<BuildingMiner> getExpectedBuildingClass() { return BuildingMiner.class; }

    public void setMinerWorkingLocation(BlockPos pos) { minerWorkingLocation = pos; }

    /** Digs the shaft block at the working location. */
    protected IAIState doShaftMining() {
        if (minerWorkingLocation == null) return AIWorkerState.IDLE;
        mineBlock(minerWorkingLocation, minerWorkingLocation.above());
        return AIWorkerState.MINER_MINING_SHAFT;
    }

    /** Digs the current structure block. */
    protected IAIState doMining() {
        if (blockToMine == null) return AIWorkerState.IDLE;
        mineBlock(blockToMine, blockToMine.above());
        return AIWorkerState.MINE_BLOCK;
    }

    /** Places a block from the worker's inventory (one item of it), else the fallback state. */
    private void setBlockFromInventory(BlockPos position, Block block, BlockState fallback) {
        var inventory = job.getCitizen().getInventory();
        for (int i = 0; i < inventory.getSlots(); i++)
            if (inventory.getStackInSlot(i).is(block.asItem())) { inventory.extractItem(i, 1, false); world.setBlockAndUpdate(position, block.defaultBlockState()); return; }
        world.setBlockAndUpdate(position, fallback);
    }

    public boolean hasItem(ItemStack stack) { return checkIfRequestForItemExistOrCreate(stack, 1, 1); }
}
