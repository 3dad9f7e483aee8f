/*
 * Takes a worker out of the world for an expedition and brings it back. depart starts MineColonies
 * travelling for the citizen and discards its entity. blocksEntity and blocksSpawn report whether
 * any active, non-preparing survey or gathering record names the worker. arrival loads chunks
 * around the hut through a survey ticket and looks for a place to stand, and release respawns the
 * worker there and ends its travel. The thread-local RELEASING is shared between release and
 * blocksEntity: while release runs, that one worker is not reported as blocked. depart and release
 * each end by saving a founding checkpoint, but only when they complete.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.util.WorldUtil;

import dev.valralin.remote.NativeFoundingCheckpoint;

import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** Shared travelling-status and protected-tracker boundary for active workers. */
public final class ExpeditionTravel {
    private ExpeditionTravel() {}

    /**
     * Holds the UUID of the worker release is respawning; it is set and cleared within one call on
     * the same thread.
     */
    private static final ThreadLocal<UUID> RELEASING = new ThreadLocal<>();

    /** Sends a live entity through the ordinary travelling hook, then removes it under protection. */
    public static void depart(ServerLevel level, ICitizenData citizen) {
        // Without a live entity nothing is started and no checkpoint is saved.
        if (citizen.getEntity().filter(entity -> entity.isAlive() && !entity.isRemoved()).isEmpty()) {
            return; // No live entity to send away.
        }
        // Travel starts before the entity is discarded; the last argument is Integer.MAX_VALUE
        // here and 0 in release, which ends the travel explicitly.
        citizen.getColony().getTravellingManager()
                .startTravellingTo(citizen, citizen.getWorkBuilding().getPosition(), Integer.MAX_VALUE);
        citizen.getEntity().ifPresent(Entity::discard);
        NativeFoundingCheckpoint.save(level, citizen.getColony());
    }

    public static boolean blocksEntity(ServerLevel level, UUID entity) {
        // Exempts the worker currently inside release, so its own respawn is not reported as
        // blocked.
        if (entity.equals(RELEASING.get())) {
            return false;
        }
        // Records in the PREPARING state never block, so a worker still being prepared is treated
        // as free.
        return SurveySavedData.existing(level).stream()
                .flatMap(data -> data.records().stream())
                .anyMatch(record -> record.workerUuid().equals(entity) && record.active()
                        && record.state() != SurveyRecord.State.PREPARING)
                || GatheringSavedData.existing(level).stream()
                .flatMap(data -> data.records().stream())
                .anyMatch(record -> record.workerUuid().equals(entity) && record.active()
                        && record.state() != GatheringRecord.State.PREPARING);
    }

    public static boolean blocksSpawn(ICitizenData citizen) {
        // A citizen whose colony world is not a ServerLevel is never blocked.
        return citizen.getColony().getWorld() instanceof ServerLevel level
                && blocksEntity(level, citizen.getUUID());
    }

    /** Returns the first standable spot within 4 blocks sideways and 2 up of the hut once its chunks are loaded. */
    public static Optional<BlockPos> arrival(ServerLevel level, UUID ticket, BlockPos hut) {
        var home = new ChunkPos(hut);
        HashSet<ChunkPos> chunks = new HashSet<>();
        // A 3 by 3 chunk area around the hut's chunk covers the whole search box, which reaches 4
        // blocks from the hut and so can cross into a neighbouring chunk.
        for (int x = -1; x <= 1; ++x) {
            for (int z = -1; z <= 1; ++z) {
                chunks.add(new ChunkPos(home.x + x, home.z + z));
            }
        }
        // A ticket that is already open always proceeds; a new one is refused while
        // SurveyTickets.active reports two or more.
        if (!SurveyTickets.isOpen(level, ticket) && SurveyTickets.active(level) >= 2) {
            return Optional.empty(); // Too many tickets open; try again later.
        }
        // Returns empty until the ticket reports ready and the hut block is loaded, so callers
        // must keep retrying.
        SurveyTickets.open(level, ticket, chunks, true);
        SurveyTickets.advance(level, ticket);
        if (!SurveyTickets.ready(level, ticket) || !WorldUtil.isEntityBlockLoaded(level, hut)) {
            return Optional.empty();
        }
        // Checks 9 by 3 by 9 = 243 candidates and takes the first in betweenClosed iteration
        // order, which is not necessarily the nearest one.
        for (BlockPos candidate : BlockPos.betweenClosed(hut.offset(-4, 0, -4), hut.offset(4, 2, 4))) {
            // A candidate needs a sturdy top face below it, no fluid at feet or head height, and
            // no collision in a box two blocks tall.
            if (level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)
                    && level.getFluidState(candidate).isEmpty()
                    && level.getFluidState(candidate.above()).isEmpty()
                    && level.noCollision(new AABB(candidate).expandTowards(0, 1, 0))) {
                // betweenClosed reuses one mutable position, so it must be copied before being
                // returned.
                return Optional.of(candidate.immutable());
            }
        }
        return Optional.empty();
    }

    /** Respawns the worker if needed, places it at the arrival spot and ends its travel. */
    public static void release(ServerLevel level, ICitizenData citizen, BlockPos arrival) {
        RELEASING.set(citizen.getUUID());
        try {
            if (citizen.getEntity().filter(entity -> entity.isAlive() && !entity.isRemoved()).isEmpty()) {
                // This is the only path that spawns an entity: travel is restarted toward the
                // arrival spot with 0, and updateEntityIfNecessary then creates the entity.
                citizen.getColony().getTravellingManager().startTravellingTo(citizen, arrival, 0);
                citizen.updateEntityIfNecessary();
            }
            var entity = citizen.getEntity().filter(value -> value.isAlive() && !value.isRemoved())
                    .orElseThrow(() -> new IllegalStateException("Original explorer could not return"));
            entity.setPos(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
            citizen.getColony().getTravellingManager().finishTravellingFor(citizen.getId());
        } finally {
            // Clearing it in finally means later checks on this thread block the worker again,
            // even after a failure.
            RELEASING.remove();
        }
        NativeFoundingCheckpoint.save(level, citizen.getColony());
    }
}
