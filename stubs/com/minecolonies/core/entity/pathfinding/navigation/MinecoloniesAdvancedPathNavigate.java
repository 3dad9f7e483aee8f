// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.navigation;

import com.minecolonies.api.entity.pathfinding.IStuckHandler;
import com.minecolonies.core.entity.pathfinding.pathjobs.AbstractPathJob;
import com.minecolonies.core.entity.pathfinding.pathresults.PathResult;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Citizen navigation. setPathJob records the destination; the next tick builds a straight path (start, destination)
 * and hands it to moveTo, which moves the entity to its end at once.
 */
public class MinecoloniesAdvancedPathNavigate extends AbstractAdvancedPathNavigate {
    /**
     * Does nothing here; MineColonies' navigator tries to free a stuck citizen.
     */
    private final IStuckHandler stuckHandler = navigator -> {};
    private PathResult<AbstractPathJob> pathResult;
    private BlockPos destination;
    private double walkSpeed;

    public MinecoloniesAdvancedPathNavigate(Mob entity, Level world) { super(entity, world); }

    @Override
    public PathResult<?> setPathJob(AbstractPathJob job, BlockPos dest, double speed, boolean safeDestination) {
        stop();
        destination = dest.immutable();
        walkSpeed = speed;
        pathResult = new PathResult<>(job);
        return pathResult;
    }

    @Override public PathResult<?> getPathResult() { return pathResult; }

    @Override
    public void tick() {
        stuckHandler.checkStuck(this);
        if (destination == null) return;
        BlockPos target = destination;
        destination = null;
        // Two nodes, no route search, unlike MineColonies.
        boolean moved = moveTo(new Path(List.of(node(ourEntity.blockPosition()), node(target)), target, true), walkSpeed);
        pathResult.setStatus(moved ? PathResult.Status.REACHED : PathResult.Status.FAILED);
    }

    @Override
    public boolean moveTo(Path path, double speed) { return super.moveTo(path, speed); }

    private static Node node(BlockPos pos) { return new Node(pos.getX(), pos.getY(), pos.getZ()); }

    @Override public boolean isDone() { return destination == null && super.isDone(); }
}
