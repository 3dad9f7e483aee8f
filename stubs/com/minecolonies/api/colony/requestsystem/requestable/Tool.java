// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.requestable;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import net.minecraft.world.item.ItemStack;

public record Tool(EquipmentTypeEntry type, int minLevel, int maxLevel) implements IDeliverable {
    @Override public boolean matches(ItemStack stack) { return type.matches(stack); }
    @Override public int getCount() { return 1; }
    @Override public int getMinimumCount() { return 1; }
}
