// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting.registry;

import net.minecraft.resources.ResourceLocation;

/** A kind of crafting (vanilla crafting grid, furnace smelting, ...). */
public record CraftingType(ResourceLocation getId) {
    public static final CraftingType CRAFTING = new CraftingType(ResourceLocation.fromNamespaceAndPath("minecolonies", "crafting"));
    public static final CraftingType SMELTING = new CraftingType(ResourceLocation.fromNamespaceAndPath("minecolonies", "smelting"));
}
