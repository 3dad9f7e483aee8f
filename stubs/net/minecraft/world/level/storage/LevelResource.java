// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.storage;

public record LevelResource(String getId) {
    public static final LevelResource ROOT = new LevelResource(".");
}
