// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;
    VoxelShape(boolean empty) { this.empty = empty; }
    public boolean isEmpty() { return empty; }
}
