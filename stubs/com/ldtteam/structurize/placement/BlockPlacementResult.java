// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.placement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class BlockPlacementResult {
    public enum Result { FINISHED, SUCCESS, MISSING_ITEMS, BREAK_BLOCK }

    private final BlockPos worldPos;
    private final Result result;
    private final List<ItemStack> requiredItems;

    public BlockPlacementResult(BlockPos worldPos, Result result) { this(worldPos, result, List.of()); }

    public BlockPlacementResult(BlockPos worldPos, Result result, List<ItemStack> requiredItems) {
        this.worldPos = worldPos; this.result = result; this.requiredItems = requiredItems;
    }

    public BlockPos getWorldPos() { return worldPos; }
    public Result getResult() { return result; }
    public List<ItemStack> getRequiredItems() { return requiredItems; }
}
