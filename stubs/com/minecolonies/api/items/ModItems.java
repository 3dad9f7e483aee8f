// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.items;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ModItems {
    private ModItems() {}

    public static final Item compost = Registry.register(BuiltInRegistries.ITEM,
        ResourceLocation.fromNamespaceAndPath("minecolonies", "compost"), new Item(new Item.Properties()));
}
