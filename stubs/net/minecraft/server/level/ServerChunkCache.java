// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Loaded chunks with their tickets: a region ticket of distance d loads the chunks within d of its centre at once. */
public class ServerChunkCache {
    static final TicketType<ChunkPos> FORCED = TicketType.create("forced", java.util.Comparator.comparingLong(ChunkPos::toLong));
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<ChunkPos, Set<Object>> tickets = new HashMap<>();
    private final Set<ChunkPos> loadedByTickets = new HashSet<>();

    ServerChunkCache(ServerLevel level, java.nio.file.Path regionFolder) { this.level = level; this.chunkMap = new ChunkMap(regionFolder); }

    private record Ticket(TicketType<?> type, ChunkPos center, int distance, Object value) {}

    /**
     * Loads at once and only the square within the distance, while Minecraft loads over later
     * ticks and adds a wider border at lower status.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos center, int distance, T value) {
        Ticket ticket = new Ticket(type, center, distance, value);
        for (int x = -distance; x <= distance; x++) for (int z = -distance; z <= distance; z++) {
            ChunkPos pos = new ChunkPos(center.x + x, center.z + z);
            if (!level.hasChunk(pos.x, pos.z)) { loadedByTickets.add(pos); level.getChunk(pos.x, pos.z); }
            tickets.computeIfAbsent(pos, p -> new HashSet<>()).add(ticket);
        }
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos center, int distance, T value) {
        Ticket ticket = new Ticket(type, center, distance, value);
        for (int x = -distance; x <= distance; x++) for (int z = -distance; z <= distance; z++) {
            ChunkPos pos = new ChunkPos(center.x + x, center.z + z);
            Set<Object> held = tickets.get(pos);
            if (held == null || !held.remove(ticket) || !held.isEmpty()) continue;
            tickets.remove(pos);
            if (loadedByTickets.remove(pos)) level.unloadChunk(pos);
        }
    }

    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }
    public CompletableFuture<LevelChunk> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(load || level.hasChunk(x, z) ? level.getChunk(x, z) : null);
    }

    /** Writes every loaded chunk and every chunk holding placed blocks to the chunk storage. */
    public void save(boolean flush) { level.chunkTags().forEach(chunkMap::write); }

    /** Host (the debug screen's view): the chunks that hold at least one ticket. */
    public Set<ChunkPos> ticketChunks() { return Set.copyOf(tickets.keySet()); }
}
