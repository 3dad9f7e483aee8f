// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.storage.StructurePacks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Build or upgrade a hut to the target level; on completion the hut has that level. */
public class WorkOrderBuilding extends AbstractWorkOrder {
    public WorkOrderBuilding(BlockPos location, int current, int target, String pack, String path) { super(location, current, target, pack, path); }

    public WorkOrderBuilding(IBuilding building, int target) {
        this(building.getPosition(), building.getBuildingLevel(), target, building.getStructurePack(),
            building.getBlueprintPath().replaceAll("\\d+(\\.blueprint)?$", target + "$1"));
    }

    /** A builder may take it when its hut's level reaches the target, or when it builds its own hut. */
    @Override
    public boolean canBuild(IBuilding builder) {
        return builder.getBuildingLevel() >= targetLevel || builder.getPosition().equals(location);
    }

    public boolean canBuildIgnoringDistance(IBuilding builder, BlockPos workerLocation, int level) {
        return level >= targetLevel || builder.getPosition().equals(location);
    }

    /** The builder has built the target blueprint around the hut (its primary offset on the hut, which stays): the hut has that level. */
    @Override
    public void onCompleted(IColony colony) {
        IBuilding building = colony.getServerBuildingManager().getBuilding(location);
        Blueprint bp = StructurePacks.getBlueprint(pack, path, colony.getWorld().registryAccess());
        if (bp != null) {
            BlockPos origin = location.subtract(bp.getPrimaryBlockOffset());
            for (int x = 0; x < bp.getSizeX(); x++) for (int y = 0; y < bp.getSizeY(); y++) for (int z = 0; z < bp.getSizeZ(); z++) {
                BlockPos local = new BlockPos(x, y, z);
                BlockState state = bp.getBlockState(local);
                if (state != null && !local.equals(bp.getPrimaryBlockOffset())) colony.getWorld().setBlockAndUpdate(origin.offset(local), state);
            }
        }
        if (building != null) building.setBuildingLevel(targetLevel);
    }
}
