// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Remembers the states a placement replaced (the real one offers undo from them). */
public class ChangeStorage {
    private final List<BlockInfo> previous = new ArrayList<>();

    public void record(BlockPos worldPos, BlockState old) { previous.add(new BlockInfo(worldPos, old, null)); }
}
