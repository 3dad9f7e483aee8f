// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;

import net.minecraft.world.item.ItemStack;

public class ItemIcon extends Pane {
    private ItemStack item = ItemStack.EMPTY;

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    @Override protected String describe() {
        return item.isEmpty() ? null : (id.isEmpty() ? "" : id + " ") + "{" + item.getCount() + " " + item.getHoverName().getString() + "}";
    }
}
