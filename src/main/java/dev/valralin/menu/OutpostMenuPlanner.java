/*
 * Plans an outpost district from chosen huts without touching saved state. review validates the
 * name and selection and inspects each hut. It then repeatedly grows a chunk-aligned box around
 * all hut bounds and racks, checking claims, overlaps and the Town Hall, and absorbs any other
 * colony building inside the box until a pass adds none. Next it checks that citizens and couriers
 * do not straddle the boundary, and builds a record plus an audit string. activate repeats review
 * and registers the result only if that string is unchanged.
 */
package dev.valralin.menu;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.jobs.JobDeliveryman;

import dev.valralin.outpost.OutpostRecord;
import dev.valralin.outpost.OutpostSavedData;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Dry planning.  The final installation re-reviews every MineColonies boundary. */
public final class OutpostMenuPlanner {
    private OutpostMenuPlanner() {}

    public record DistrictDraft(OutpostRecord record, Set<BlockPos> selected, String fingerprint) {
        /**
         * Copies the selection into an immutable set, so later changes to the caller's set cannot
         * alter the draft.
         */
        public DistrictDraft { selected = Set.copyOf(selected); }
    }

    public static DistrictDraft review(ServerPlayer actor, int colonyId, String input, Set<BlockPos> selected) {
        var c = SupplyMenuService.owned(actor, colonyId);
        var level = actor.serverLevel();
        var name = input.trim();
        // The trimmed name must have 1 to 32 characters and cannot be Home in any letter case.
        if (name.isEmpty() || name.length() > 32 || name.equalsIgnoreCase("Home"))
            throw new IllegalArgumentException("Choose an outpost name of 1–32 characters other than Home");
        if (selected.isEmpty() || selected.size() > 32) throw new IllegalArgumentException("Choose 1–32 huts");
        var saved = OutpostSavedData.get(level);
        // Names must be unique within a colony, compared case-insensitively.
        if (saved.all().stream().anyMatch(r -> r.colonyId() == colonyId && r.name().equalsIgnoreCase(name)))
            throw new IllegalArgumentException("An outpost already uses this name");

        // Ordering by packed position keeps iteration deterministic, so the audit string and the
        // record's building order repeat exactly for the same huts.
        Map<BlockPos, NativeMenuBuildings.BuildingFacts> facts = new TreeMap<>(Comparator.comparingLong(BlockPos::asLong));
        for (var pos : selected) facts.put(pos, NativeMenuBuildings.inspect(level, colonyId, pos));
        BoundingBox district;
        Set<ChunkPos> chunks = new HashSet<>();
        for (int pass = 0; ; pass++) {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (var f : facts.values()) {
                var b = f.reference().reservedVolume();
                minX = Math.min(minX, b.minX()); minZ = Math.min(minZ, b.minZ()); maxX = Math.max(maxX, b.maxX()); maxZ = Math.max(maxZ, b.maxZ());
                for (var p : f.racks()) {
                    minX = Math.min(minX, p.getX()); minZ = Math.min(minZ, p.getZ()); maxX = Math.max(maxX, p.getX()); maxZ = Math.max(maxZ, p.getZ());
                }
            }
            // The arithmetic shift floors to chunk coordinates, negatives included: x from -5 to
            // 40 gives chunks -1 to 2, since -5 >> 4 is -1 and 40 >> 4 is 2.
            int x0 = minX >> 4, z0 = minZ >> 4, x1 = maxX >> 4, z1 = maxZ >> 4;
            // The product is computed as a long to avoid int overflow, so a 9 by 8 box (72 chunks)
            // fails. The hut count is checked again because absorbed huts can push it past 32.
            if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 64 || facts.size() > 32)
                throw new IllegalArgumentException("Outpost is too large: maximum 64 chunks and 32 huts");
            // The district covers whole chunks and the level's full build height.
            district = new BoundingBox(x0 * 16, level.getMinBuildHeight(), z0 * 16, x1 * 16 + 15,
                    level.getMaxBuildHeight() - 1, z1 * 16 + 15);
            chunks.clear();
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                var chunk = new ChunkPos(x, z);
                var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
                // Every chunk in the box, not only those holding huts, must be claimed by this
                // colony.
                if (claim == null || claim.getOwningColony() != colonyId)
                    throw new IllegalArgumentException("Outpost must fit entirely inside this colony's existing claims");
                chunks.add(chunk);
            }
            // Compares the chunk coordinates against the approved chunks of every saved outpost.
            for (var old : saved.all())
                if (!Collections.disjoint(chunks, old.approvedChunks()))
                    throw new IllegalArgumentException("Boundary overlaps another outpost");
            var hall = c.getServerBuildingManager().getTownHall();
            if (hall != null && district.isInside(hall.getPosition()))
                throw new IllegalArgumentException("The Town Hall must remain in Home");
            boolean added = false;
            // Any colony building whose position lies inside the box joins the district and is
            // inspected. An unfinished hut there therefore fails the whole review, and its bounds
            // can widen the box and force another pass.
            for (var b : c.getServerBuildingManager().getBuildings().values())
                if (!facts.containsKey(b.getPosition()) && district.isInside(b.getPosition())) {
                    facts.put(b.getPosition(), NativeMenuBuildings.inspect(level, colonyId, b.getPosition()));
                    added = true;
                }
            if (!added) break;
            // Passes 0 through 32 are allowed, and a box still growing after that fails.
            if (pass == 32) throw new IllegalArgumentException("Outpost boundary could not be resolved");
        }

        var citizenIds = new TreeSet<Integer>();
        var workerIds = new TreeSet<Integer>();
        // The audit string collects the name, sorted chunk keys, each hut fingerprint, and every
        // citizen's home, work and courier warehouse.
        var auditable = new StringBuilder(name).append(chunks.stream().map(ChunkPos::toLong).sorted().toList());
        facts.values().forEach(f -> auditable.append(f.fingerprint()));
        for (var citizen : c.getCitizenManager().getCitizens()) {
            var home = citizen.getHomeBuilding();
            var work = citizen.getWorkBuilding();
            boolean homeInside = home != null && facts.containsKey(home.getPosition());
            boolean workInside = work != null && facts.containsKey(work.getPosition());
            auditable.append(citizen.getId()).append(':').append(home == null ? "none" : home.getPosition())
                    .append(':').append(work == null ? "none" : work.getPosition());
            // A citizen with both a home and a workplace must have both inside or both outside the
            // district.
            if (home != null && work != null && homeInside != workInside)
                throw new IllegalArgumentException("Worker " + citizen.getName() + " has home and work across this boundary; change native assignments first");
            if (citizen.getJob() instanceof JobDeliveryman courier) {
                var warehouse = courier.findWareHouse();
                auditable.append(warehouse == null ? "none" : warehouse.getPosition());
                // For a courier with a workplace, the workplace and the warehouse must both be
                // inside or both be outside.
                if (work != null && warehouse != null && workInside != facts.containsKey(warehouse.getPosition()))
                    throw new IllegalArgumentException("Courier " + citizen.getName() + " and its warehouse must stay together");
            }
            // Citizens linked by home or work are listed, but only those working inside count as
            // workers.
            if (homeInside || workInside) citizenIds.add(citizen.getId());
            if (workInside) workerIds.add(citizen.getId());
        }
        var refs = new LinkedHashMap<BlockPos, OutpostRecord.BuildingRef>();
        facts.forEach((pos, f) -> refs.put(pos, f.reference()));
        // The id is random and not part of the audit string, so the record registered by activate
        // gets a new id from its own review.
        var record = new OutpostRecord(UUID.randomUUID(), colonyId, level.dimension(), name, chunks, district, district, refs,
                citizenIds, workerIds, Optional.empty(), OutpostRecord.State.ACTIVE, List.of());
        return new DistrictDraft(record, selected, auditable.toString());
    }

    /**
     * Registers the freshly built record, not the reviewed one. Any change in the audit string,
     * such as chunks or assignments, blocks activation.
     */
    public static UUID activate(ServerPlayer actor, int colonyId, DistrictDraft reviewed) {
        var fresh = review(actor, colonyId, reviewed.record().name(), reviewed.selected());
        if (!fresh.fingerprint().equals(reviewed.fingerprint()))
            throw new IllegalArgumentException("Buildings or assignments changed. Review the outpost again");
        OutpostSavedData.get(actor.serverLevel()).register(fresh.record());
        return fresh.record().id();
    }
}
