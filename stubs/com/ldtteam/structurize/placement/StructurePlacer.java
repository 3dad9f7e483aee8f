// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.placement;

import com.ldtteam.structurize.blocks.schematic.BlockSubstitution;
import com.ldtteam.structurize.placement.BlockPlacementResult.Result;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.util.BlockInfo;
import com.ldtteam.structurize.util.ChangeStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Places (or lists the items of, or clears) a handler's blueprint step by step along its iterator. */
public class StructurePlacer {
    public enum Operation { BLOCK_PLACEMENT, COMPLETE, BLOCK_REMOVAL, WATER_REMOVAL, GET_RES_REQUIREMENTS }

    /** Positions looked at per step at most. */
    private static final int MAX_CHECKED = 1000;

    private final IStructureHandler handler;
    private final AbstractBlueprintIterator iterator;

    public StructurePlacer(IStructureHandler handler) { this(handler, new AbstractBlueprintIterator(handler) {}); }

    public StructurePlacer(IStructureHandler handler, AbstractBlueprintIterator iterator) { this.handler = handler; this.iterator = iterator; }

    public AbstractBlueprintIterator getIterator() { return iterator; }

    /**
     * Resumes after inputPos (NULL_POS: from the start) and works until handler.getStepsPerCall() blocks changed,
     * a block cannot be done (MISSING_ITEMS, BREAK_BLOCK: the returned iterator pos repeats it), or the end (FINISHED).
     * GET_RES_REQUIREMENTS changes nothing and returns the items of the positions that differ from the world.
     */
    public StructurePhasePlacementResult executeStructureStep(Level world, ChangeStorage storage, BlockPos inputPos, Operation operation,
                                                              Supplier<AbstractBlueprintIterator.Result> iterateFunction, boolean includeEntities) {
        // includeEntities is ignored and block entity data is never placed, unlike Structurize,
        // which also places a blueprint's entities and block entity data.
        iterator.setProgressPos(inputPos);
        List<ItemStack> items = new ArrayList<>();
        BlockPos lastPos = inputPos;
        BlockPlacementResult result = new BlockPlacementResult(handler.getProgressPosInWorld(lastPos), Result.SUCCESS, items);
        int changed = 0;
        for (int checked = 0; checked < MAX_CHECKED && changed < handler.getStepsPerCall(); checked++) {
            if (iterateFunction.get() == AbstractBlueprintIterator.Result.AT_END)
                return new StructurePhasePlacementResult(AbstractBlueprintIterator.NULL_POS,
                    new BlockPlacementResult(handler.getProgressPosInWorld(lastPos), Result.FINISHED, items));
            BlockPos local = iterator.getProgressPos(), worldPos = handler.getProgressPosInWorld(local);
            BlockInfo desired = iterator.getBluePrintPositionInfo(local).getBlockInfo();
            BlockState before = world.getBlockState(worldPos);
            result = switch (operation) {
                case GET_RES_REQUIREMENTS -> new BlockPlacementResult(worldPos, Result.SUCCESS, itemsFor(before, desired.getState()));
                case BLOCK_REMOVAL -> before.isAir() ? new BlockPlacementResult(worldPos, Result.SUCCESS)
                    : handler.isCreative() ? clear(world, worldPos, storage, before) : new BlockPlacementResult(worldPos, Result.BREAK_BLOCK);
                case WATER_REMOVAL -> world.getFluidState(worldPos).isEmpty() ? new BlockPlacementResult(worldPos, Result.SUCCESS)
                    : clear(world, worldPos, storage, before);
                case BLOCK_PLACEMENT, COMPLETE -> handleBlockPlacement(world, worldPos, storage, desired);
            };
            if (result.getResult() != Result.SUCCESS) return new StructurePhasePlacementResult(lastPos, result);
            items.addAll(result.getRequiredItems());
            if (!world.getBlockState(worldPos).equals(before)) changed++;
            lastPos = local;
        }
        return new StructurePhasePlacementResult(lastPos, new BlockPlacementResult(result.getWorldPos(), Result.SUCCESS, items));
    }

    /** Sets one block: the world's own block is kept for substitution blocks, else it must be replaceable (or creative) and paid for. */
    public BlockPlacementResult handleBlockPlacement(Level world, BlockPos worldPos, ChangeStorage storage, BlockInfo desired) {
        BlockState state = desired.getState(), existing = world.getBlockState(worldPos);
        if (state.getBlock() instanceof BlockSubstitution || state.equals(existing)) return new BlockPlacementResult(worldPos, Result.SUCCESS);
        if (!handler.isCreative() && !existing.canBeReplaced()) return new BlockPlacementResult(worldPos, Result.BREAK_BLOCK);
        List<ItemStack> items = handler.isCreative() ? List.of() : itemsFor(existing, state);
        if (!handler.hasRequiredItems(items)) return new BlockPlacementResult(worldPos, Result.MISSING_ITEMS, items);
        if (storage != null) storage.record(worldPos, existing);
        handler.consume(items);
        world.setBlockAndUpdate(worldPos, state);
        handler.triggerSuccess(worldPos, items, true);
        return new BlockPlacementResult(worldPos, Result.SUCCESS, items);
    }

    private BlockPlacementResult clear(Level world, BlockPos worldPos, ChangeStorage storage, BlockState before) {
        if (storage != null) storage.record(worldPos, before);
        world.setBlockAndUpdate(worldPos, Blocks.AIR.defaultBlockState());
        handler.triggerSuccess(worldPos, List.of(), false);
        return new BlockPlacementResult(worldPos, Result.SUCCESS);
    }

    /** The item a desired state costs where the world differs (none for air, substitution blocks and item-less blocks). */
    private static List<ItemStack> itemsFor(BlockState existing, BlockState desired) {
        if (desired.isAir() || desired.equals(existing) || desired.getBlock() instanceof BlockSubstitution) return List.of();
        Item item = desired.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }
}
