// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3;
    final Set<TagKey<Block>> tags = new HashSet<>();
    private BlockState defaultState = new BlockState(this, Map.of());

    public Block(Properties properties) { super(properties); }

    public BlockState defaultBlockState() { return defaultState; }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public Properties properties() { return properties; }
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
    public String getDescriptionId() { return BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block"); }

    /**
     * Vanilla returns the state's index in the block-state id map, with air at 0; this stub
     * returns a string hash, which may be negative or collide.
     */
    public static int getId(BlockState state) { return state == null ? 0 : state.toString().hashCode(); }
    /**
     * Only the exact Shapes.block() instance counts as full here, while vanilla tests the shape's
     * geometry.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) { return shape == Shapes.block(); }

    /** The block drops itself (as its item) when it has one and the tool suits it. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) return List.of();
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    @Override public String toString() { return BuiltInRegistries.BLOCK.getKey(this).toString(); }
}
