// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import net.minecraft.core.BlockPos;

/** Build a decoration blueprint at a position. */
public class WorkOrderDecoration extends AbstractWorkOrder {
    public WorkOrderDecoration(BlockPos location, String pack, String path) { super(location, 0, 1, pack, path); }

    @Override public boolean canBuild(IBuilding builder) { return builder.getBuildingLevel() > 0 || builder.getPosition().equals(location); }

    public boolean canBuildIgnoringDistance(IBuilding builder, BlockPos workerLocation, int level) { return level > 0; }

    @Override public void onCompleted(IColony colony) {}
}
