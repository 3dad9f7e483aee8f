// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The registries a level or connection sees: here the built-in ones (BuiltInRegistries.REGISTRY). */
public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess EMPTY = new RegistryAccess(false);
    public static final RegistryAccess BUILTIN = new RegistryAccess(true);
    private final boolean builtin;

    private RegistryAccess(boolean builtin) { this.builtin = builtin; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = builtin ? BuiltInRegistries.REGISTRY.get(key.location()) : null;
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }

    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>registryOrThrow(key).asLookup(); }
}
