// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    /**
     * Only emptiness is modelled; Minecraft's shapes also hold their boxes.
     */
    private static final VoxelShape BLOCK = new VoxelShape(false), EMPTY = new VoxelShape(true);
    private Shapes() {}
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape empty() { return EMPTY; }
}
