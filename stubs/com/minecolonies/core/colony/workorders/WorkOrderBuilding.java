// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import net.minecraft.core.BlockPos;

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

    @Override
    public void onCompleted(IColony colony) {
        IBuilding building = colony.getServerBuildingManager().getBuilding(location);
        if (building != null) building.setBuildingLevel(targetLevel);
    }
}
