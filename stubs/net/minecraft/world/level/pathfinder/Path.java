// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A path is its nodes; a walker following it arrives at the last one. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = List.copyOf(nodes); this.target = target; this.reached = reached; }

    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int i) { return nodes.get(i); }
    public BlockPos getNodePos(int i) { return nodes.get(i).asBlockPos(); }
    public int getNextNodeIndex() { return next; }
    public void setNextNodeIndex(int i) { next = i; }
    public boolean isDone() { return next >= nodes.size(); }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.getLast(); }
}
