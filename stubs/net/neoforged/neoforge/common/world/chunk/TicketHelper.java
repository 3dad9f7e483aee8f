// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The tickets a controller holds in a level, by owner (chunks as ChunkPos longs); removal releases them. */
public final class TicketHelper {
    private final TicketController controller;
    private final ServerLevel level;

    TicketHelper(TicketController controller, ServerLevel level) { this.controller = controller; this.level = level; }

    /**
     * NeoForge pairs non-ticking and ticking sets; here they merge.
     */
    public Map<BlockPos, Set<Long>> getBlockTickets() { return controller.owned(level, BlockPos.class); }
    public Map<UUID, Set<Long>> getEntityTickets() { return controller.owned(level, UUID.class); }
    public void removeAllTickets(BlockPos owner) { controller.release(level, owner); }
    public void removeAllTickets(UUID owner) { controller.release(level, owner); }
}
