// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry of values by id; a defaulted one (default id set) answers unknown ids with its default value. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    /**
     * Accepts registrations at any time; Minecraft freezes its registries after startup and then
     * refuses new entries.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.location());
        registry.byId.put(id, value); registry.byValue.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T get(ResourceLocation id) { T v = id == null ? null : byId.get(id); return v == null && defaultId != null ? byId.get(defaultId) : v; }
    public T get(ResourceKey<T> key) { return get(key.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public ResourceLocation getKey(T value) { ResourceLocation id = byValue.get(value); return id == null ? defaultId : id; }
    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(id -> ResourceKey.create(key, id)); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    public Iterator<T> iterator() { return byId.values().iterator(); }
    public HolderLookup.RegistryLookup<T> asLookup() { return k -> getHolder(k); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.location())).map(v -> new Holder.Reference<>(k, v)); }
    public Holder.Reference<T> wrapAsHolder(T value) { return new Holder.Reference<>(getResourceKey(value).orElse(null), value); }

}
