// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/** Moves at once: a mob given a path stands at its end. */
public class PathNavigation {
    /**
     * Paths here are a single node at the target whatever the terrain, and moveTo puts the mob
     * there at once, where Minecraft searches a route and walks it over ticks.
     */
    protected final Mob mob;
    protected final Level level;
    protected Path path;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public Path createPath(BlockPos target, int accuracy) { return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), target, true); }
    public boolean moveTo(Path path, double speed) {
        this.path = path;
        if (path == null) return false;
        Node end = path.getEndNode();
        if (end != null) mob.setPos(end.x + 0.5, end.y, end.z + 0.5);
        path.setNextNodeIndex(path.getNodeCount());
        return true;
    }
    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 0), speed); }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }
    public void tick() {}
}
