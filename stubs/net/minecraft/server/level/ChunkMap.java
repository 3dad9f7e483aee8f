// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** The chunk storage: what the last save wrote for each chunk. */
public class ChunkMap {
    private final Map<ChunkPos, CompoundTag> stored = new HashMap<>();

    void write(ChunkPos pos, CompoundTag tag) { stored.put(pos, tag.copy()); }
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.ofNullable(stored.get(pos)).map(CompoundTag::copy));
    }
}
