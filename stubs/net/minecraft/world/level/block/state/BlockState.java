// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Map.copyOf(values); }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean canBeReplaced() { return block.properties().replaceable || isAir(); }
    public boolean requiresCorrectToolForDrops() { return block.properties().requiresCorrectToolForDrops; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime; }
    public FluidState getFluidState() { return block.properties().water ? FluidState.WATER : FluidState.EMPTY; }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.properties().hasCollision ? Shapes.block() : Shapes.empty(); }
    /**
     * Every face of a block with collision counts as sturdy here; vanilla tests that face of the
     * block's support shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }
    public boolean isSolid() { return block.properties().hasCollision; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        // Vanilla returns the one shared instance for each property combination, so states compare
        // by identity; here each call makes a new object, and equals compares block and values.
        return new BlockState(block, changed);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
