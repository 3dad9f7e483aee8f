// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A tool that mines the blocks of one tag (stone tier: enough for every block here). */
public class DiggerItem extends Item {
    private final TagKey<Block> mineable;

    public DiggerItem(TagKey<Block> mineable, Properties properties) { super(properties); this.mineable = mineable; }

    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return state.is(mineable); }
}
