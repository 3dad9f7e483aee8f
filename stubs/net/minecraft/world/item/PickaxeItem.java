// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
    /**
     * This takes no Tier, unlike vanilla's PickaxeItem(Tier, Properties).
     */
    public PickaxeItem(Properties properties) { super(BlockTags.MINEABLE_WITH_PICKAXE, properties); }
}
