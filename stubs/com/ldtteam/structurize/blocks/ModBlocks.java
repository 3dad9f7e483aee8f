// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.blocks;

import com.ldtteam.structurize.blocks.schematic.BlockSubstitution;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class ModBlocks {
    /**
     * This stub registers the block directly on class load, while Structurize registers it through
     * a deferred register.
     */
    private static final Block SUBSTITUTION =
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("structurize", "blocksubstitution"), new BlockSubstitution());

    public static final Supplier<Block> blockSubstitution = () -> SUBSTITUTION;

    private ModBlocks() {}
}
