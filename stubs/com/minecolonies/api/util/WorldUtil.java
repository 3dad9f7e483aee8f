// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class WorldUtil {
    private WorldUtil() {}

    /** Whether entities at pos are ticked: its chunk is loaded. */
    public static boolean isEntityBlockLoaded(Level level, BlockPos pos) { return level.hasChunkAt(pos); }
}
