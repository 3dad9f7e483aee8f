// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    protected Property(String name) { this.name = name; }
    public String getName() { return name; }
    public abstract Optional<T> getValue(String text);
    public String getName(T value) { return value.toString(); }
    @Override public String toString() { return name; }
}
