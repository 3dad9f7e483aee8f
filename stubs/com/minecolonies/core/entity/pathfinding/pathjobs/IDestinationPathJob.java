// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.pathjobs;

import net.minecraft.core.BlockPos;

public interface IDestinationPathJob {
    BlockPos getDestination();
}
