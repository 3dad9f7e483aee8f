// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** The slots of several handlers, one after the other. */
public class CombinedInvWrapper implements IItemHandlerModifiable {
    private final IItemHandlerModifiable[] handlers;

    public CombinedInvWrapper(IItemHandlerModifiable... handlers) { this.handlers = handlers; }

    private record At(IItemHandlerModifiable handler, int slot) {}

    /**
     * A slot past the end throws here, while NeoForge's wrapper hands it to an empty handler
     * (empty stacks, nothing inserted). A negative slot lands on the first handler here.
     */
    private At at(int slot) {
        for (IItemHandlerModifiable h : handlers) {
            if (slot < h.getSlots()) return new At(h, slot);
            slot -= h.getSlots();
        }
        throw new IndexOutOfBoundsException("Slot " + slot + " past the end");
    }

    @Override public int getSlots() { int n = 0; for (IItemHandlerModifiable h : handlers) n += h.getSlots(); return n; }
    @Override public ItemStack getStackInSlot(int slot) { At a = at(slot); return a.handler.getStackInSlot(a.slot); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { At a = at(slot); a.handler.setStackInSlot(a.slot, stack); }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { At a = at(slot); return a.handler.insertItem(a.slot, stack, simulate); }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { At a = at(slot); return a.handler.extractItem(a.slot, amount, simulate); }
    @Override public int getSlotLimit(int slot) { At a = at(slot); return a.handler.getSlotLimit(a.slot); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { At a = at(slot); return a.handler.isItemValid(a.slot, stack); }
}
