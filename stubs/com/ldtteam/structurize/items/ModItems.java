// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.items;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ModItems {
    private static final ItemBuildTool BUILD_TOOL =
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("structurize", "sceptergold"), new ItemBuildTool());

    public static final Supplier<ItemBuildTool> buildTool = () -> BUILD_TOOL;

    private ModItems() {}
}
