// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.items;

import net.minecraft.world.item.Item;

/** The build tool (golden scepter); some recipes take it as an ingredient and hand it back. */
public class ItemBuildTool extends Item {
    public ItemBuildTool() { super(new Item.Properties().stacksTo(1)); }
}
