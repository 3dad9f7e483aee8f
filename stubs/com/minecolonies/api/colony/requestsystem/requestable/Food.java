// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** Any edible item (minNutrition is kept for the caller; the stand-in does not grade food). */
public record Food(int getCount, int minNutrition) implements IDeliverable {
    @Override public boolean matches(ItemStack stack) { return stack.has(DataComponents.FOOD); }
    @Override public int getMinimumCount() { return 1; }
}
