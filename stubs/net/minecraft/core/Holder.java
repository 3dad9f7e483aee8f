// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) { return new Reference<>(null, value); }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
    }
}
