// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.navigation;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.pathfinding.PathfindingUtils;
import com.minecolonies.core.entity.pathfinding.pathjobs.PathJobMoveToLocation;
import net.minecraft.core.BlockPos;

public final class EntityNavigationUtils {
    private EntityNavigationUtils() {}

    /** True when the citizen is within range of pos; otherwise starts a path there (walked on the next tick). */
    public static boolean walkToPos(AbstractEntityCitizen citizen, BlockPos pos, int range, boolean safeDestination) {
        if (citizen.blockPosition().closerThan(pos, range)) return true;
        var nav = citizen.getNavigation();
        if (nav.getPathResult() == null || nav.getPathResult().isDone() || !PathJobMoveToLocation.isJobFor(nav.getPathResult().getJob(), pos))
            nav.setPathJob(new PathJobMoveToLocation(citizen.level(), PathfindingUtils.prepareStart(citizen), pos, range, citizen), pos, 1.0, safeDestination);
        return false;
    }

    public static boolean walkToBuilding(AbstractEntityCitizen citizen, IBuilding building) { return walkToPos(citizen, building.getPosition(), 3, true); }
}
