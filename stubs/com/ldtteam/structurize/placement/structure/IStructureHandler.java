// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.placement.structure;

import com.ldtteam.structurize.blueprints.v1.Blueprint;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** What a StructurePlacer places: a blueprint anchored at a world position, and who pays for it. */
public interface IStructureHandler {
    Blueprint getBluePrint();
    Level getWorld();
    /** World position of the blueprint's primary block (the anchor). */
    BlockPos getCenterPos();

    default BlockPos getProgressPosInWorld(BlockPos localPos) {
        return getCenterPos().subtract(getBluePrint().getPrimaryBlockOffset()).offset(localPos);
    }

    /** Creative handlers place without items and replace blocks in the way. */
    default boolean isCreative() { return false; }
    /** Blocks changed per executeStructureStep call. */
    default int getStepsPerCall() { return 1; }
    /**
     * Items always count as present here; in Structurize each handler implements this.
     */
    default boolean hasRequiredItems(List<ItemStack> items) { return true; }
    default void consume(List<ItemStack> items) {}
    /** Called after each block the placer changed. */
    default void triggerSuccess(BlockPos worldPos, List<ItemStack> items, boolean placement) {}
}
