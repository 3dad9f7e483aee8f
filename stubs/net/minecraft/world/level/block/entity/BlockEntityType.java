// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Vanilla registers this type in the block-entity-type registry; here it is only a field.
     */
    public static final BlockEntityType<BarrelBlockEntity> BARREL = new BlockEntityType<>(ResourceLocation.withDefaultNamespace("barrel"), BarrelBlockEntity::new, Set.of(Blocks.BARREL));
    private final ResourceLocation id;
    private final BlockEntitySupplier<? extends T> factory;
    public Set<Block> validBlocks;

    public BlockEntityType(ResourceLocation id, BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.id = id; this.factory = factory; this.validBlocks = new HashSet<>(validBlocks); }

    public ResourceLocation getId() { return id; }
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }
}
