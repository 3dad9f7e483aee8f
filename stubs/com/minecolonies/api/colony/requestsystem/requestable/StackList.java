// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.requestable;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Any one of the listed stacks, count items in all. */
public record StackList(List<ItemStack> getStacks, String getDescription, int getCount) implements IDeliverable {
    @Override public boolean matches(ItemStack stack) {
        return getStacks.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack));
    }
    @Override public int getMinimumCount() { return getCount; }
}
