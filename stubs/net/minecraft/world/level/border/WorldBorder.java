// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double size = 5.9999968E7D;

    public void setSize(double size) { this.size = size; }
    /**
     * Centre fixed at 0,0 here.
     */
    public boolean isWithinBounds(double x, double z) { return Math.abs(x) < size / 2 && Math.abs(z) < size / 2; }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
}
