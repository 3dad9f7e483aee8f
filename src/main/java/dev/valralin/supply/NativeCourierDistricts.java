/*
 * Resolves a block position in a colony into a courier endpoint. The endpoint is unmanaged when
 * the colony has no outpost or remote-development records and was never marked. Otherwise it is
 * either active in a district or blocked with a reason. Districts come from remote developments
 * under founding management, matched by draft chunks, and from outpost records, matched by
 * approved chunks. A hut outside both belongs to the colony's core district, which has no outpost
 * id. Resolving in a colony that has records marks it managed, and so does activate, so losing the
 * records later blocks couriers instead of unmanaging them. Warehouse racks resolve through their
 * owning warehouse hut.
 */
package dev.valralin.supply;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import com.minecolonies.core.tileentities.TileEntityRack;

import dev.valralin.integration.NativeOutpostMembership;
import dev.valralin.outpost.OutpostRecord;
import dev.valralin.outpost.OutpostSavedData;
import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class NativeCourierDistricts {
    private NativeCourierDistricts() {}

    /**
     * Keeps only this colony's developments that are founding-managed and past the PROPOSED phase.
     * When existing finds no data, the result is an empty list.
     */
    static List<RemoteModels.Development> remoteRecords(ServerLevel level, int colonyId) {
        Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) return List.of();
        RemoteDevelopmentData data = existing.orElseThrow();
        return data.all().stream()
            .filter(r -> r.draft().request().colonyId() == colonyId
                && data.foundingManaged(r.id())
                && r.phase() != RemoteModels.Phase.PROPOSED)
            .toList();
    }

    public static CourierDistrictPolicy.Endpoint resolve(ServerLevel level, int colonyId, BlockPos anchor) {
        if (level == null || anchor == null || colonyId <= 0) {
            return blocked("Missing courier endpoint");
        }
        List<OutpostRecord> records;
        List<RemoteModels.Development> remote;
        try {
            records = OutpostSavedData.get(level).all();
            remote = remoteRecords(level, colonyId);
        } catch (RuntimeException failure) {
            return blocked("Outpost index unavailable; preserve data for recovery");
        }
        IColony colony = IColonyManager.getInstance().getColonyByDimension(colonyId, level.dimension());
        if (colony == null) return blocked("Native colony unavailable");
        List<OutpostRecord> local = records.stream().filter(r -> r.colonyId() == colonyId).toList();
        boolean marked = colony instanceof ManagedCourierColony marker && marker.valraLin$managedCouriers();
        if (local.isEmpty() && remote.isEmpty()) {
            // A colony already marked managed that has lost all its records is blocked rather than
            // falling back to unmanaged work.
            return marked
                ? blocked("Managed colony has no outpost index")
                : new CourierDistrictPolicy.Endpoint(CourierDistrictPolicy.Status.UNMANAGED, Optional.empty(), "");
        }
        // Records exist, but a colony without the marker interface cannot be marked, so it is
        // refused.
        if (!(colony instanceof ManagedCourierColony marker)) {
            return blocked("Courier colony marker hook unavailable");
        }
        // Marking happens before the chunk, claim and hut checks, so it sticks even when this
        // endpoint ends up blocked.
        marker.valraLin$markManagedCouriers();
        if (!level.hasChunkAt(anchor)) return blocked("Unloaded courier endpoint");
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(anchor));
        if (claim == null || claim.getOwningColony() != colonyId) return blocked("Missing or foreign claim");
        IBuilding building = colony.getServerBuildingManager().getBuilding(anchor);
        // A warehouse rack inherits the district of the single warehouse that owns it.
        if (building == null && level.getBlockEntity(anchor) instanceof TileEntityRack) {
            List<IWareHouse> owners = colony.getServerBuildingManager().getWareHouses().stream()
                .filter(w -> w.getContainers().contains(anchor)).toList();
            // Zero or several warehouses listing this rack among their containers both count as
            // unresolvable.
            if (owners.size() != 1) return blocked("Warehouse rack ownership unavailable or ambiguous");
            // Resolves the owning warehouse's hut. The rack must then sit inside that hut's
            // district.
            CourierDistrictPolicy.Endpoint parent = resolve(level, colonyId, owners.getFirst().getPosition());
            if (parent.status() != CourierDistrictPolicy.Status.ACTIVE) return blocked("Warehouse rack's hut is unavailable");
            List<OutpostRecord> containing = records.stream()
                .filter(r -> r.approvedChunks().contains(new ChunkPos(anchor))).toList();
            Optional<UUID> expected = parent.district().orElseThrow().outpostId();
            List<RemoteModels.Development> remoteContaining = remote.stream()
                .filter(r -> r.draft().chunks().contains(new ChunkPos(anchor))).toList();
            // Remote chunks are checked first. The rack must lie in exactly one such development,
            // and it must be the development whose id is the warehouse's outpost id.
            if (!remoteContaining.isEmpty()) {
                if (remoteContaining.size() != 1 || expected.isEmpty()
                    || !expected.orElseThrow().equals(remoteContaining.getFirst().id())) {
                    return blocked("Warehouse rack crosses remote boundary");
                }
                return parent;
            }
            // Checked against all outpost records, not just this colony's. For example, a
            // warehouse in the core district with its rack in an approved outpost chunk is
            // blocked. A warehouse in outpost X with its rack in X's chunks only passes. A
            // warehouse in outpost X with its rack outside every outpost finds no containing
            // record and is blocked.
            if (expected.isEmpty() ? !containing.isEmpty()
                : containing.size() != 1 || !containing.getFirst().id().equals(expected.get())) {
                return blocked("Warehouse rack crosses district boundary");
            }
            return parent;
        }
        // The building must belong to this colony, and the block entity at the anchor must point
        // to that same building object.
        if (building == null || building.getColony() != colony
            || !(level.getBlockEntity(anchor) instanceof TileEntityColonyBuilding tile)
            || tile.getBuilding() != building) {
            return blocked("Native hut identity unavailable");
        }
        // The first remote development whose draft chunks contain the anchor decides; outpost
        // records are consulted only when none does.
        for (RemoteModels.Development r : remote) {
            if (!r.draft().chunks().contains(new ChunkPos(anchor))) continue;
            // The development's owner must be the colony owner, and its phase must be one of
            // STAGING, BUILDING or OPERATING.
            if (!r.owner().equals(colony.getPermissions().getOwner())
                || !Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING, RemoteModels.Phase.OPERATING).contains(r.phase())) {
                return blocked("Remote settlement is paused or needs recovery");
            }
            Optional<RemoteModels.BuildingPlan> plan = RemoteDevelopmentData.get(level).buildings(r.id()).stream()
                .filter(p -> p.anchor().equals(anchor)).findFirst();
            // The hut must match a planned anchor of that development and pass
            // FoundingPlacement.isPaidAnchor.
            if (plan.isEmpty() || !FoundingPlacement.isPaidAnchor(level, plan.orElseThrow())) {
                return blocked("Remote hut identity unavailable");
            }
            return new CourierDistrictPolicy.Endpoint(CourierDistrictPolicy.Status.ACTIVE,
                Optional.of(new CourierDistrictPolicy.District(level.dimension(), colonyId, Optional.of(r.id()))), "");
        }
        // Iterates over every colony's outposts so that a hut inside another colony's footprint is
        // caught.
        for (OutpostRecord record : records) {
            if (!record.approvedChunks().contains(new ChunkPos(anchor))) continue;
            if (record.colonyId() != colonyId) return blocked("Foreign outpost footprint");
            OutpostRecord.BuildingRef reference = record.buildings().get(anchor);
            // The block currently at the anchor must have the registry key recorded for this hut.
            if (reference == null || !BuiltInRegistries.BLOCK.getKey(level.getBlockState(anchor).getBlock()).equals(reference.type())) {
                return blocked("Hut is not registered in this district");
            }
            // Registration is checked first, then the outpost must be ACTIVE with no blockers.
            if (record.state() != OutpostRecord.State.ACTIVE || !record.blockers().isEmpty()) {
                return blocked("Outpost is not active");
            }
            return new CourierDistrictPolicy.Endpoint(CourierDistrictPolicy.Status.ACTIVE,
                Optional.of(new CourierDistrictPolicy.District(level.dimension(), colonyId, Optional.of(record.id()))), "");
        }
        // Claimed by the colony but outside every district, so the hut falls in the core district
        // with an empty outpost id.
        return new CourierDistrictPolicy.Endpoint(CourierDistrictPolicy.Status.ACTIVE,
            Optional.of(new CourierDistrictPolicy.District(level.dimension(), colonyId, Optional.empty())), "");
    }

    /**
     * Promotes an outpost to ACTIVE once it has buildings, no blockers and a ready membership
     * report. Each failed check throws IllegalStateException before the record is re-registered.
     * The colony is marked managed before registration, so from then on its couriers cannot fall
     * back to unmanaged work.
     */
    public static void activate(ServerLevel level, UUID outpostId) {
        OutpostSavedData data = OutpostSavedData.get(level);
        OutpostRecord record = data.find(outpostId).orElseThrow(() -> new IllegalStateException("Unknown outpost"));
        if (record.buildings().isEmpty() || !record.blockers().isEmpty()) {
            throw new IllegalStateException("Outpost has unresolved blockers");
        }
        NativeOutpostMembership.MembershipReport report = NativeOutpostMembership.inspect(level, record);
        // The report's text is appended to the message so the caller can see which membership
        // check failed.
        if (!report.ready()) throw new IllegalStateException("Outpost membership is not ready: " + report);
        IColony colony = IColonyManager.getInstance().getColonyByDimension(record.colonyId(), level.dimension());
        if (!(colony instanceof ManagedCourierColony marker)) {
            throw new IllegalStateException("Courier colony marker hook unavailable");
        }
        marker.valraLin$markManagedCouriers();
        data.register(record.withState(OutpostRecord.State.ACTIVE));
    }

    /**
     * Blocked endpoints carry no district; check returns on the blocked status before it ever
     * reads the district.
     */
    private static CourierDistrictPolicy.Endpoint blocked(String reason) {
        return new CourierDistrictPolicy.Endpoint(CourierDistrictPolicy.Status.BLOCKED, Optional.empty(), reason);
    }
}
