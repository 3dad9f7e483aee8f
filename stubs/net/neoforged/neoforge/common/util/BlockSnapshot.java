// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block at a position when the snapshot was taken. */
public final class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(Level level, BlockPos pos) {
        this.level = level; this.pos = pos.immutable(); this.state = level.getBlockState(pos);
    }

    /**
     * Ignores the dimension and block entity; NeoForge records both.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) { return new BlockSnapshot(level, pos); }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
