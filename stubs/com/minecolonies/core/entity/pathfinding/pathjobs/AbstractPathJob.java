// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.pathjobs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractPathJob {
    protected final Level world;
    protected final BlockPos start;
    protected final Mob entity;

    protected AbstractPathJob(Level world, BlockPos start, Mob entity) { this.world = world; this.start = start.immutable(); this.entity = entity; }

    public BlockPos getStart() { return start; }
}
