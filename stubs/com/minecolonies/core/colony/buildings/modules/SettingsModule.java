// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import java.util.HashMap;
import java.util.Map;

/** A building's settings by key (the setting kinds are reduced to their values). */
public class SettingsModule extends AbstractBuildingModule {
    public record Key<V>(String id, V defaultValue) {}

    public static final class Setting<V> {
        private V value;
        public Setting(V value) { this.value = value; }
        public V getValue() { return value; }
        public void setValue(V value) { this.value = value; }
    }

    private final Map<Key<?>, Setting<?>> settings = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <V> Setting<V> getSetting(Key<V> key) { return (Setting<V>) settings.computeIfAbsent(key, k -> new Setting<>(key.defaultValue())); }

    public <V> V getSettingValueOrDefault(Key<V> key, V fallback) {
        return settings.containsKey(key) ? getSetting(key).getValue() : fallback;
    }
}
