// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Forces chunks on behalf of owners: each ticket is a region ticket on the level's chunk source, which keeps the
 * chunk loaded while any ticket holds it. Tickets live as long as the level (they are not saved); the host may call
 * {@link #validateTickets(ServerLevel)} when a level loads, as NeoForge does with saved tickets.
 */
public final class TicketController {
    private record Ticket(ResourceLocation controller, Object owner, ChunkPos chunk, boolean ticking) {}

    private static final TicketType<Ticket> FORCED = TicketType.create("neoforge:forced", Comparator.comparing(Ticket::toString));
    private static final Map<ServerLevel, Set<Ticket>> TICKETS = new WeakHashMap<>();
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) { this.id = id; this.callback = callback; }

    public ResourceLocation id() { return id; }

    /** Adds or removes this owner's ticket on a chunk; answers whether the tickets changed. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (RegisterTicketControllersEvent.CONTROLLERS.get(id) != this) throw new IllegalStateException("Ticket controller " + id + " is not registered");
        // Ticking only keeps tickets apart here; NeoForge also makes such chunks tick with no
        // player near.
        return change(level, new Ticket(id, owner, new ChunkPos(chunkX, chunkZ), ticking), add);
    }

    private static boolean change(ServerLevel level, Ticket ticket, boolean add) {
        Set<Ticket> tickets = TICKETS.computeIfAbsent(level, l -> new HashSet<>());
        if (!(add ? tickets.add(ticket) : tickets.remove(ticket))) return false;
        if (add) level.getChunkSource().addRegionTicket(FORCED, ticket.chunk, 0, ticket);
        else level.getChunkSource().removeRegionTicket(FORCED, ticket.chunk, 0, ticket);
        return true;
    }

    /** Host hook: runs every registered controller's callback over the tickets it holds in the level. */
    public static void validateTickets(ServerLevel level) {
        RegisterTicketControllersEvent.CONTROLLERS.values().forEach(c -> c.callback.validateTickets(level, new TicketHelper(c, level)));
    }

    <O> Map<O, Set<Long>> owned(ServerLevel level, Class<O> type) {
        Map<O, Set<Long>> owned = new HashMap<>();
        for (Ticket t : held(level)) if (type.isInstance(t.owner)) owned.computeIfAbsent(type.cast(t.owner), o -> new HashSet<>()).add(t.chunk.toLong());
        return owned;
    }

    void release(ServerLevel level, Object owner) {
        for (Ticket t : held(level)) if (t.owner.equals(owner)) change(level, t, false);
    }

    private List<Ticket> held(ServerLevel level) {
        return TICKETS.getOrDefault(level, Set.of()).stream().filter(t -> t.controller.equals(id)).toList();
    }
}
