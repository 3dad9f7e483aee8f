// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlockInfo;
import com.ldtteam.structurize.util.BlueprintPositionInfo;

import net.minecraft.core.BlockPos;

/** Walks a blueprint's local positions: x fastest, then z, then y upwards (decrement walks back down). */
public abstract class AbstractBlueprintIterator {
    public static final BlockPos NULL_POS = new BlockPos(-1, -1, -1);

    public enum Result { NEW_BLOCK, AT_END }

    @FunctionalInterface
    public interface SkipCondition { boolean test(BlueprintPositionInfo info, BlockPos worldPos, IStructureHandler handler); }

    protected final IStructureHandler handler;
    protected BlockPos progressPos = NULL_POS;

    protected AbstractBlueprintIterator(IStructureHandler handler) { this.handler = handler; }

    public Result increment(SkipCondition skip) { return iterate(skip, true); }
    public Result decrement(SkipCondition skip) { return iterate(skip, false); }

    /** Moves to the next position the skip condition accepts; at the end the iterator resets. */
    protected Result iterate(SkipCondition skip, boolean up) {
        while (true) {
            BlockPos next = step(progressPos, up);
            if (next == null) { reset(); return Result.AT_END; }
            progressPos = next;
            if (!skip.test(getBluePrintPositionInfo(next), handler.getProgressPosInWorld(next), handler)) return Result.NEW_BLOCK;
        }
    }

    /** The position after (or before) pos, null past the end; from NULL_POS it starts at a corner. */
    protected BlockPos step(BlockPos pos, boolean up) {
        Blueprint bp = handler.getBluePrint();
        int sx = bp.getSizeX(), sy = bp.getSizeY(), sz = bp.getSizeZ();
        int index = pos.equals(NULL_POS) ? (up ? -1 : sx * sy * sz) : (pos.getY() * sz + pos.getZ()) * sx + pos.getX();
        index += up ? 1 : -1;
        if (index < 0 || index >= sx * sy * sz) return null;
        return new BlockPos(index % sx, index / (sx * sz), index / sx % sz);
    }

    public BlueprintPositionInfo getBluePrintPositionInfo(BlockPos localPos) {
        Blueprint bp = handler.getBluePrint();
        return new BlueprintPositionInfo(new BlockInfo(localPos, bp.getBlockState(localPos),
            bp.getTileEntities()[localPos.getY()][localPos.getZ()][localPos.getX()]));
    }

    public BlockPos getProgressPos() { return progressPos; }
    public void setProgressPos(BlockPos pos) { progressPos = pos; }
    public void reset() { progressPos = NULL_POS; }
}
