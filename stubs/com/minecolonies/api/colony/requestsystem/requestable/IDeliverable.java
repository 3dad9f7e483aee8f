// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public interface IDeliverable extends IRequestable {
    boolean matches(ItemStack stack);
    int getCount();
    int getMinimumCount();
}
