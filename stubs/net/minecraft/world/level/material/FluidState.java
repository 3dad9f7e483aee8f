// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Either no fluid or still water. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false), WATER = new FluidState(true);
    private final boolean water;

    private FluidState(boolean water) { this.water = water; }

    public boolean isEmpty() { return !water; }
    public boolean isSource() { return water; }
    public BlockState createLegacyBlock() { return (water ? Blocks.WATER : Blocks.AIR).defaultBlockState(); }
}
