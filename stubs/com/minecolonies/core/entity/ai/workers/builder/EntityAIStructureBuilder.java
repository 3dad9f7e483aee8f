// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.builder;

import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.jobs.JobBuilder;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import net.minecraft.core.BlockPos;

public class EntityAIStructureBuilder extends AbstractEntityAIStructureWithWorkOrder<JobBuilder, BuildingBuilder> {
    public EntityAIStructureBuilder(JobBuilder job) { super(job); }
    @Override public Class<BuildingBuilder> getExpectedBuildingClass() { return BuildingBuilder.class; }

    @Override
    public boolean mineBlock(BlockPos blockToMine, BlockPos safeStand) { return mineBlock(blockToMine, safeStand, true, true, null); }
}
