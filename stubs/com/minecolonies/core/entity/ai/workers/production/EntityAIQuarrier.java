// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.production;

import com.ldtteam.structurize.placement.StructurePhasePlacementResult;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMiner;
import com.minecolonies.core.colony.jobs.JobQuarrier;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import net.minecraft.core.BlockPos;

public class EntityAIQuarrier extends AbstractEntityAIStructureWithWorkOrder<JobQuarrier, BuildingMiner> {
    public EntityAIQuarrier(JobQuarrier job) { super(job); }
    @Override public Class<BuildingMiner> getExpectedBuildingClass() { return BuildingMiner.class; }

    /** Digs the current block of the quarry. */
    protected IAIState doMining() {
        if (blockToMine == null) return AIWorkerState.IDLE;
        mineBlock(blockToMine, workFrom);
        return AIWorkerState.MINE_BLOCK;
    }

    @Override protected boolean walkToConstructionSite(BlockPos pos) { return super.walkToConstructionSite(pos); }
    @Override protected boolean goToNextStage(StructurePhasePlacementResult result) { return super.goToNextStage(result); }
}
