// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), null);
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");

    static { Blocks.bootstrap(); }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultId) {
        return Registry.register(REGISTRY, key.location(), new Registry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId)));
    }
}
