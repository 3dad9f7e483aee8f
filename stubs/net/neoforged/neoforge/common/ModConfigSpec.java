// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** A built spec; {@link #values} maps each path to its value, which answers its default until {@code set}. */
public final class ModConfigSpec {
    public final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = Map.copyOf(values); }

    public static final class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /**
         * Comments are dropped here; NeoForge writes them into the config file.
         */
        public Builder comment(String... comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue)); }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(path, defaultValue, min, max)); }

        public ModConfigSpec build() { return new ModConfigSpec(values); }

        private <V extends ConfigValue<?>> V add(V value) { values.put(value.path, value); return value; }
    }

    public static class ConfigValue<T> {
        final String path;
        final T defaultValue;
        private T value;

        ConfigValue(String path, T defaultValue) { this.path = path; this.defaultValue = defaultValue; }

        public T get() { return value == null ? defaultValue : value; }
        public void set(T value) { this.value = value; }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue); }
    }

    /** An out-of-range value is corrected to the default, as when a config file is loaded. */
    public static final class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max) { super(path, defaultValue); this.min = min; this.max = max; }

        @Override public void set(Integer value) { super.set(value < min || value > max ? defaultValue : value); }
    }
}
