// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;
    DataComponentType(String name) { this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
