// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Inserts into each slot in turn; answers what did not fit. */
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        // A null dest throws here; NeoForge answers the stack.
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) stack = dest.insertItem(i, stack, simulate);
        return stack;
    }
}
