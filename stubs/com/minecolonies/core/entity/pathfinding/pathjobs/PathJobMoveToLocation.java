// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.pathjobs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathJobMoveToLocation extends AbstractPathJob implements IDestinationPathJob {
    private final BlockPos destination;

    /**
     * The range argument is ignored in this stub; MineColonies' job uses it in its search to
     * decide how close to the destination counts as arrival.
     */
    public PathJobMoveToLocation(Level world, BlockPos start, BlockPos destination, int range, Mob entity) {
        super(world, start, entity);
        this.destination = destination.immutable();
    }

    @Override public BlockPos getDestination() { return destination; }

    public static boolean isJobFor(AbstractPathJob job, BlockPos destination) {
        return job instanceof PathJobMoveToLocation move && move.destination.equals(destination);
    }
}
