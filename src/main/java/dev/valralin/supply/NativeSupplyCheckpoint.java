/*
 * Snapshots each hut's full block-entity data, forces a synchronous save of every chunk, then
 * reads each hut's chunk back from storage and compares the stored entry against the snapshot. The
 * first mismatch, missing entry or unsaved chunk throws IllegalStateException.
 */
package dev.valralin.supply;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Saves the level's chunks and verifies that the given huts were written unchanged. */
public final class NativeSupplyCheckpoint {
    private NativeSupplyCheckpoint() {
    }

    public static void flushAndVerify(
            final ServerLevel level,
            final Collection<? extends BlockEntity> huts) {
        // Snapshots are taken before the save, so the stored data is compared with the huts' state
        // at the moment of the call.
        final var expected = new LinkedHashMap<BlockPos, CompoundTag>();
        for (final var hut : huts) {
            expected.put(hut.getBlockPos(), hut.saveWithFullMetadata(level.registryAccess()));
        }
        final var chunks = level.getChunkSource();
        chunks.save(true);
        final var saved = new HashMap<ChunkPos, CompoundTag>();
        for (final var position : expected.keySet()) {
            final var chunkPosition = new ChunkPos(position);
            // Each chunk is read and decoded once even when it holds several huts; join blocks
            // until the stored copy is available.
            final var chunk = saved.computeIfAbsent(
                    chunkPosition,
                    key -> chunks.chunkMap.read(key).join()
                            .orElseThrow(() -> new IllegalStateException("Supply endpoint chunk was not saved")));
            final var entities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
            CompoundTag found = null;
            for (var i = 0; i < entities.size(); i++) {
                final var entity = entities.getCompound(i);
                // Entries are matched on their x, y and z fields, and the first match wins.
                if (entity.getInt("x") == position.getX()
                        && entity.getInt("y") == position.getY()
                        && entity.getInt("z") == position.getZ()) {
                    found = entity.copy();
                    break;
                }
            }
            // A hut with no stored entry leaves found null, which never equals its snapshot, so
            // verification fails for it.
            if (found != null) {
                // The stored chunk entry may carry a keepPacked flag that the live save does not.
                found.remove("keepPacked");
            }
            if (!expected.get(position).equals(found)) {
                throw new IllegalStateException(
                        "Native hut save verification failed at " + position.toShortString());
            }
        }
    }
}
