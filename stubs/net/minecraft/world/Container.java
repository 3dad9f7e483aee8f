// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    default int getMaxStackSize() { return 99; }
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default boolean isEmpty() { for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false; return true; }
    /**
     * Abstract in Minecraft, but given a default here.
     */
    default ItemStack removeItem(int slot, int count) {
        ItemStack part = getItem(slot).split(count);
        if (!part.isEmpty()) setChanged();
        return part;
    }
}
