/*
 * Keeps the forced-chunk tickets of remote settlements in step with the set each caller asks for.
 * It records per level which chunks each development UUID holds, releases what is no longer
 * wanted, and forces what is new. On a failure it releases everything it holds. exists tells
 * whether a chunk is present in memory or as a fully generated chunk on disk.
 */
package dev.valralin.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Holds the forced-chunk tickets of remote settlements, per dimension and per
 * development.
 */
public final class RemoteTickets {
    /**
     * The callback removes every entity-owned and block-owned ticket handed to it. The key sets
     * are copied first, so removal does not modify the maps being iterated.
     */
    static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("valralin", "remote_settlements"),
            (level, helper) -> {
                new ArrayList<>(helper.getEntityTickets().keySet()).forEach(helper::removeAllTickets);
                new ArrayList<>(helper.getBlockTickets().keySet()).forEach(helper::removeAllTickets);
            });

    /**
     * Weak keys let a level's entry be dropped once the level itself is no longer referenced.
     * Every inner set is stored as an immutable Set.copyOf.
     */
    private final static Map<ServerLevel, Map<UUID, Set<ChunkPos>>> HELD = new WeakHashMap<>();

    private RemoteTickets() {}

    public static Map<UUID, Set<ChunkPos>> snapshot(ServerLevel level) {
        // Map.copyOf freezes the outer map; the inner sets are already immutable.
        return Map.copyOf(HELD.getOrDefault(level, Map.of()));
    }

    /**
     * Replaces the held tickets with the requested set. If any acquisition fails,
     * every held ticket is released before the exception propagates.
     */
    static void replace(ServerLevel level, Map<UUID, Set<ChunkPos>> requested) {
        var held = HELD.computeIfAbsent(level, ignored -> new HashMap<>());
        try {
            // First step: release each chunk whose owner no longer requests it, before forcing
            // anything new.
            for (var entry : new ArrayList<>(held.entrySet()))
                for (var chunk : entry.getValue())
                    if (!requested.getOrDefault(entry.getKey(), Set.of()).contains(chunk))
                        CONTROLLER.forceChunk(level, entry.getKey(), chunk.x, chunk.z, false, true);
            for (var entry : requested.entrySet()) {
                var accepted = new HashSet<ChunkPos>();
                for (var chunk : entry.getValue()) {
                    boolean newlyRequested = !held.getOrDefault(entry.getKey(), Set.of()).contains(chunk);
                    accepted.add(chunk);
                    // The chunk is recorded before it is forced, so if forcing fails or throws,
                    // the cleanup below still releases it.
                    var snapshot = new HashSet<>(held.getOrDefault(entry.getKey(), Set.of()));
                    snapshot.add(chunk);
                    held.put(entry.getKey(), Set.copyOf(snapshot));
                    // Only chunks not already held are forced, so a repeated call with the same
                    // map forces nothing.
                    if (newlyRequested && !CONTROLLER.forceChunk(level, entry.getKey(), chunk.x, chunk.z, true, true))
                        throw new IllegalStateException("Remote ticket acquisition failed; no partially loaded settlement is allowed");
                }
                // The owner's held set becomes exactly its requested set.
                held.put(entry.getKey(), Set.copyOf(accepted));
            }
            // Owners missing from the request were already released in the first step; this drops
            // their entries.
            held.keySet().retainAll(requested.keySet());
        } catch (RuntimeException failure) {
            // Release everything still held; entries whose release failed stay tracked.
            for (var entry : new ArrayList<>(held.entrySet())) {
                boolean owned = true;
                for (var chunk : entry.getValue()) try {
                    CONTROLLER.forceChunk(level, entry.getKey(), chunk.x, chunk.z, false, true);
                } catch (RuntimeException cleanup) {
                    owned = false;
                    failure.addSuppressed(cleanup);
                }
                // An entry stays tracked when any of its releases threw, so a later replace or
                // release can try again.
                if (owned) held.remove(entry.getKey());
            }
            throw failure;
        }
    }

    static boolean exists(ServerLevel level, ChunkPos chunk) {
        // A chunk loaded in memory counts at once. Otherwise its saved data is read with a
        // blocking join, and it counts only if the status is "minecraft:full" and the stored xPos
        // and zPos match.
        if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) return true;
        try {
            var disk = level.getChunkSource().chunkMap.read(chunk).join();
            return disk.filter(tag -> "minecraft:full".equals(tag.getString("Status"))
                    && tag.getInt("xPos") == chunk.x && tag.getInt("zPos") == chunk.z).isPresent();
        } catch (RuntimeException ignored) {
            // Unreadable chunk data counts as absent.
            return false;
        }
    }

    static void release(ServerLevel level) {
        // Replacing with an empty map releases every held ticket. If that throws, the level's
        // entry is not removed.
        replace(level, Map.of());
        HELD.remove(level);
    }
}
