// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.utils;

import net.minecraft.world.item.ItemStack;

/** An item a builder still needs for its work order, and how many. */
public record BuildingBuilderResource(ItemStack getItemStack, int getAmount) {}
