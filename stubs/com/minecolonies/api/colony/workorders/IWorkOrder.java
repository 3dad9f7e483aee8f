// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.workorders;

import com.minecolonies.api.colony.buildings.IBuilding;
import net.minecraft.core.BlockPos;

public interface IWorkOrder {
    int getID();
    void setID(int id);
    BlockPos getLocation();
    /** Position of the builder hut that claimed the order, BlockPos.ZERO when unclaimed. */
    BlockPos getClaimedBy();
    void setClaimedBy(BlockPos builder);
    int getCurrentLevel();
    int getTargetLevel();
    String getStructurePack();
    String getStructurePath();
    boolean canBuild(IBuilding builder);
    /** Called when the builder finished the structure. */
    void onCompleted(com.minecolonies.api.colony.IColony colony);
}
