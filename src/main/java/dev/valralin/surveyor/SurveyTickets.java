/*
 * Holds chunk-loading leases for terrain inspections in static weak maps keyed by level and survey
 * id. open records a footprint of 1 to 49 chunks inside the world border, allowing at most two
 * leases across all levels of one server. advance then adds a region ticket and a full-status
 * chunk future for one chunk per server tick. ready reports when every chunk has been requested,
 * has finished without error and is loaded. release removes the tickets of the requested chunks
 * and drops the lease.
 */
package dev.valralin.surveyor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class SurveyTickets {
    private SurveyTickets() {}

    private static final TicketType<UUID> TYPE = TicketType.create("valralin_survey", Comparator.naturalOrder());
    /**
     * Weak keys let an unloaded level or a stopped server drop out of these maps without explicit
     * removal.
     */
    private static final Map<ServerLevel, Map<UUID, Lease>> LEASES = new WeakHashMap<>();
    /**
     * The tick of the last chunk request on each server is shared by all leases, limiting requests
     * to one per tick server-wide.
     */
    private static final Map<MinecraftServer, Integer> LAST_REQUEST = new WeakHashMap<>();
    private static final class Lease {
        final List<ChunkPos> chunks;
        final int distance;
        final Map<ChunkPos, CompletableFuture<?>> requested = new LinkedHashMap<>();
        /**
         * Chunks are sorted by their packed long so requests follow a fixed order. The ticket
         * distance is 2 when entities are included and 0 otherwise.
         */
        Lease(Set<ChunkPos> chunks, boolean includeEntities) { this.chunks = chunks.stream().sorted(Comparator.comparingLong(ChunkPos::toLong)).toList(); this.distance = includeEntities ? 2 : 0; }
    }

    /**
     * Sums the leases of every level on the same server, not only this level, so the cap of two
     * applies server-wide.
     */
    public static int active(ServerLevel level) { return LEASES.entrySet().stream().filter(entry -> entry.getKey().getServer() == level.getServer()).mapToInt(entry -> entry.getValue().size()).sum(); }
    public static boolean isOpen(ServerLevel level, UUID id) { return LEASES.getOrDefault(level, Map.of()).containsKey(id); }
    public static int requested(ServerLevel level, UUID id) { var lease = LEASES.getOrDefault(level, Map.of()).get(id); return lease == null ? 0 : lease.requested.size(); }

    public static void open(ServerLevel level, UUID id, Set<ChunkPos> chunks) { open(level, id, chunks, false); }
    public static void open(ServerLevel level, UUID id, Set<ChunkPos> chunks, boolean includeEntities) {
        // 49 is a 7×7 footprint, and an empty set is refused as well.
        if (chunks.isEmpty() || chunks.size() > 49) throw new IllegalArgumentException("Survey footprint exceeds limit");
        for (var chunk : chunks) if (!level.getWorldBorder().isWithinBounds(chunk.getMinBlockX(), chunk.getMinBlockZ()) || !level.getWorldBorder().isWithinBounds(chunk.getMaxBlockX(), chunk.getMaxBlockZ())) throw new IllegalArgumentException("Survey crosses world border");
        var levelLeases = LEASES.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        var existing = levelLeases.get(id); if (existing != null) {
            // Reopening with the same chunk set and distance does nothing, so callers can call
            // open on every attempt; any other footprint for the id must be released first.
            if (new HashSet<>(existing.chunks).equals(chunks) && existing.distance == (includeEntities ? 2 : 0)) return;
            throw new IllegalStateException("Release old survey footprint first");
        }
        // This runs after the same-footprint return, so an id that is already open never counts
        // against itself.
        if (active(level) >= 2) throw new IllegalStateException("Two terrain inspections are already running");
        levelLeases.put(id, new Lease(chunks, includeEntities));
    }

    public static void advance(ServerLevel level, UUID id) {
        var lease = LEASES.getOrDefault(level, Map.of()).get(id); if (lease == null) return;
        // Any failed chunk future removes the whole lease before throwing, so no tickets stay
        // behind for a failed inspection.
        if (lease.requested.values().stream().anyMatch(CompletableFuture::isCompletedExceptionally)) {
            release(level, id); throw new IllegalStateException("Terrain inspection failed");
        }
        if (lease.requested.size() == lease.chunks.size()) return;
        // At most one chunk is requested per server tick.
        if (!Objects.equals(LAST_REQUEST.get(level.getServer()), level.getServer().getTickCount())) {
            // The next chunk is at index requested.size() because requests follow the sorted list;
            // with 10 requested, chunk index 10 is next.
            var chunk = lease.chunks.get(lease.requested.size());
            // The tick is stamped before the request, so a request that throws still uses up this
            // tick.
            LAST_REQUEST.put(level.getServer(), level.getServer().getTickCount());
            // A placeholder future is stored first, so the chunk is listed in requested and
            // release removes its ticket even if adding the ticket or fetching the future throws.
            lease.requested.put(chunk, new CompletableFuture<>());
            try {
                level.getChunkSource().addRegionTicket(TYPE, chunk, lease.distance, id);
                lease.requested.put(chunk, level.getChunkSource().getChunkFuture(chunk.x, chunk.z, ChunkStatus.FULL, true));
            } catch (RuntimeException failure) { release(level, id); throw failure; }
        }
    }

    public static boolean ready(ServerLevel level, UUID id) {
        var lease = LEASES.getOrDefault(level, Map.of()).get(id);
        // All three conditions must hold. A chunk that getChunkNow no longer finds makes this
        // false again, even after its future completed.
        return lease != null
            && lease.requested.size() == lease.chunks.size()
            && lease.requested.values().stream().allMatch(future -> future.isDone() && !future.isCompletedExceptionally())
            && lease.chunks.stream().allMatch(chunk -> level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null);
    }

    public static void release(ServerLevel level, UUID id) {
        var levelLeases = LEASES.get(level); if (levelLeases == null) return;
        var lease = levelLeases.get(id); if (lease == null) return;
        // Only requested chunks received tickets, so only those are removed, using the same
        // distance and id that were used to add them.
        for (var chunk : lease.requested.keySet()) level.getChunkSource().removeRegionTicket(TYPE, chunk, lease.distance, id);
        // An empty per-level map is dropped so the level leaves LEASES.
        levelLeases.remove(id); if (levelLeases.isEmpty()) LEASES.remove(level);
    }

    /**
     * Copies the ids first because release removes entries from the map being iterated.
     */
    public static void releaseAll(ServerLevel level) { for (var id : new ArrayList<>(LEASES.getOrDefault(level, Map.of()).keySet())) release(level, id); }
}
