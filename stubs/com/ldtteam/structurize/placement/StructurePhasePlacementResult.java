// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.placement;

import net.minecraft.core.BlockPos;

/** Where the iterator stands after a step (pass it to the next step) and what the step did. */
public class StructurePhasePlacementResult {
    private final BlockPos iteratorPos;
    private final BlockPlacementResult blockResult;

    public StructurePhasePlacementResult(BlockPos iteratorPos, BlockPlacementResult blockResult) {
        this.iteratorPos = iteratorPos; this.blockResult = blockResult;
    }

    public BlockPos getIteratorPos() { return iteratorPos; }
    public BlockPlacementResult getBlockResult() { return blockResult; }
}
