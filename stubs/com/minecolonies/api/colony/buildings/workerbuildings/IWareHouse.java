// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.buildings.IBuilding;
import java.util.List;
import net.minecraft.core.BlockPos;

public interface IWareHouse extends IBuilding {
    /** Positions of the warehouse's registered racks. */
    List<BlockPos> getContainers();
}
