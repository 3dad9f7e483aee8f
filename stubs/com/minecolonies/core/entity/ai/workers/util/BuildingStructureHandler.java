// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.util;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.AbstractStructureHandler;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.jobs.AbstractJob;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The structure handler of a worker's placement: its building stages in order. */
public class BuildingStructureHandler<J extends AbstractJob<?, J>, B extends AbstractBuilding> extends AbstractStructureHandler {
    private final BuildingProgressStage[] stages;
    private int stage;

    public BuildingStructureHandler(Level world, BlockPos worldPos, Blueprint blueprint, RotationMirror transform, BuildingProgressStage[] stages) {
        super(world, worldPos, blueprint, transform);
        this.stages = stages;
    }

    public BuildingProgressStage getStage() { return stages[stage]; }
    public void setStage(BuildingProgressStage next) { for (int i = 0; i < stages.length; i++) if (stages[i] == next) stage = i; }
    public boolean nextStage() { if (stage + 1 >= stages.length) return false; stage++; return true; }
}
