// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers;

import com.ldtteam.structurize.placement.StructurePhasePlacementResult;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlueprintPositionInfo;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.jobs.AbstractJobStructure;
import com.minecolonies.core.entity.ai.workers.util.BuildingStructureHandler;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

public abstract class AbstractEntityAIStructure<J extends AbstractJobStructure<?, J>, B extends AbstractBuildingStructureBuilder> extends AbstractEntityAIInteract<J, B> {
    protected BlockPos blockToMine;
    protected BlockPos workFrom;
    protected Tuple<StructurePlacer, BuildingStructureHandler<J, B>> structurePlacer;

    protected AbstractEntityAIStructure(J job) { super(job); }

    /** Whether the decoration pass leaves this blueprint position out. */
    protected boolean skipDecorate(BlueprintPositionInfo info, BlockPos worldPos, IStructureHandler handler) { return false; }

    /** Moves the worker to the work position near pos; true once there. */
    protected boolean walkToConstructionSite(BlockPos pos) {
        if (workFrom == null) workFrom = pos.above();
        return EntityNavigationUtils.walkToPos(worker, workFrom, 4, true);
    }

    /** Advances the placer's handler to its next stage; false when all stages are done. */
    protected boolean goToNextStage(StructurePhasePlacementResult result) { return structurePlacer.getB().nextStage(); }
}
