// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The slots of a vanilla container; shares ItemStackHandler's insert/extract over the container's slots. */
public class InvWrapper extends ItemStackHandler {
    private final Container inv;

    /**
     * Inherited NBT methods see only the empty stacks array.
     */
    public InvWrapper(Container inv) { super(0); this.inv = inv; }

    @Override public int getSlots() { return inv.getContainerSize(); }
    @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.setItem(slot, stack); inv.setChanged(); }
    @Override public int getSlotLimit(int slot) { return inv.getMaxStackSize(); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return inv.canPlaceItem(slot, stack); }
}
