// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public final class PathfindingUtils {
    private PathfindingUtils() {}

    /** The block the entity stands in, as the start of a path. */
    public static BlockPos prepareStart(LivingEntity entity) { return entity.blockPosition(); }
}
