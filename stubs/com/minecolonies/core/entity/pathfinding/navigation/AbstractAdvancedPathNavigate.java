// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.navigation;

import com.minecolonies.core.entity.pathfinding.pathjobs.AbstractPathJob;
import com.minecolonies.core.entity.pathfinding.pathresults.PathResult;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;

public abstract class AbstractAdvancedPathNavigate extends GroundPathNavigation {
    protected final Mob ourEntity;

    protected AbstractAdvancedPathNavigate(Mob entity, Level world) {
        super(entity, world);
        this.ourEntity = entity;
    }

    public abstract PathResult<?> setPathJob(AbstractPathJob job, BlockPos dest, double speed, boolean safeDestination);
    public abstract PathResult<?> getPathResult();
}
