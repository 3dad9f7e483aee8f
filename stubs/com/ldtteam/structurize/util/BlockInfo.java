// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInfo {
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag tileEntityData;

    public BlockInfo(BlockPos pos, BlockState state, CompoundTag tileEntityData) { this.pos = pos; this.state = state; this.tileEntityData = tileEntityData; }

    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    public CompoundTag getTileEntityData() { return tileEntityData; }
}
