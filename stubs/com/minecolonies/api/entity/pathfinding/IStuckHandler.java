// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.entity.pathfinding;

import net.minecraft.world.entity.ai.navigation.PathNavigation;

public interface IStuckHandler {
    /** Checks whether the navigator is stuck; walking is instant in the stand-in, so a citizen never is. */
    void checkStuck(PathNavigation navigator);
}
