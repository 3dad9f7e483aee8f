// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.blocks.schematic;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Placeholder block in a blueprint: keep whatever the world has at that position. */
public class BlockSubstitution extends Block {
    public BlockSubstitution() { super(BlockBehaviour.Properties.of()); }
}
