// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.inventory;

import net.neoforged.neoforge.items.ItemStackHandler;

/** A citizen's 27-slot inventory. */
public class InventoryCitizen extends ItemStackHandler {
    public InventoryCitizen() { super(27); }

    public boolean isEmpty() {
        for (int i = 0; i < getSlots(); i++) if (!getStackInSlot(i).isEmpty()) return false;
        return true;
    }

    public boolean isFull() {
        for (int i = 0; i < getSlots(); i++) if (getStackInSlot(i).isEmpty()) return false;
        return true;
    }
}
