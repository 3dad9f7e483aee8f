/*
 * Compares a stored outpost record with the live MineColonies state in one server level and
 * reports what no longer matches. Claims, building anchors and resident citizens are checked in
 * turn. Missing buildings and missing citizens go into their own lists, and every other problem
 * becomes a text blocker. A wrong dimension or an absent colony returns at once with a single
 * blocker, and the report is ready only when all three lists are empty.
 */
package dev.valralin.integration;

import com.minecolonies.api.colony.IColonyManager;

import dev.valralin.outpost.OutpostRecord;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

public final class NativeOutpostMembership {
    public record MembershipReport(List<BlockPos> missingBuildings, List<Integer> missingCitizens,
                                   List<String> blockers) {
        public MembershipReport {
            missingBuildings = List.copyOf(missingBuildings);
            missingCitizens = List.copyOf(missingCitizens);
            blockers = List.copyOf(blockers);
        }
        public boolean ready() { return missingBuildings.isEmpty() && missingCitizens.isEmpty() && blockers.isEmpty(); }
    }

    public static MembershipReport inspect(ServerLevel level, OutpostRecord record) {
        var buildings = new ArrayList<BlockPos>();
        var citizens = new ArrayList<Integer>();
        var blockers = new ArrayList<String>();
        if (!level.dimension().equals(record.dimension()))
            return new MembershipReport(buildings, citizens, List.of("Dimension mismatch"));
        var colony = IColonyManager.getInstance().getColonyByDimension(record.colonyId(), level.dimension());
        if (colony == null) return new MembershipReport(buildings, citizens, List.of("Home colony missing"));
        for (var chunk : record.approvedChunks()) {
            var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
            // Every approved chunk must be claimed by the record's colony; an unclaimed chunk and
            // a chunk owned by another colony give the same blocker.
            if (claim == null || claim.getOwningColony() != record.colonyId())
                blockers.add("Missing or foreign claim: " + chunk);
        }
        for (var ref : record.buildings().values()) {
            // The hasChunkAt guard means an unloaded anchor counts as a blocker and is not read,
            // so it is never listed as a missing building.
            if (!level.hasChunkAt(ref.anchor())) {
                blockers.add("Unloaded building: " + ref.anchor().toShortString());
                continue;
            }
            var building = colony.getServerBuildingManager().getBuilding(ref.anchor());
            // A building counts as missing if it is not registered, belongs to another colony, or
            // the block at its anchor no longer has the recorded registry id.
            if (building == null || building.getColony().getID() != record.colonyId()
                || !BuiltInRegistries.BLOCK.getKey(level.getBlockState(ref.anchor()).getBlock()).equals(ref.type())) {
                buildings.add(ref.anchor());
            }
        }
        for (var id : record.residentIds()) {
            var citizen = colony.getCitizenManager().getCivilian(id);
            if (citizen == null) citizens.add(id);
            else if (record.workerIds().contains(id)) {
                var work = citizen.getWorkBuilding();
                if (work == null || !record.buildings().containsKey(work.getPosition()))
                    blockers.add("Worker " + id + " is not assigned to this district");
            }
        }
        return new MembershipReport(buildings, citizens, blockers);
    }
}
