// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty"), FULL = new ChunkStatus("full");
    private final String name;
    private ChunkStatus(String name) { this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
