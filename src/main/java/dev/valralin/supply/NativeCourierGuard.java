/*
 * Enforces district limits on MineColonies delivery couriers. It checks a courier's work, its
 * queued requests, its destination and each node of its path, and it filters the warehouse request
 * queue down to the requests a courier may serve. checkWork is the shared gate: checkDestination
 * and checkPath call it first. It resolves the workplace and warehouse into endpoints through
 * NativeCourierDistricts, hands them to CourierDistrictPolicy.check, then checks each queued
 * request and finally NativeCourierCustody. Every block test goes through within, which combines
 * colony chunk claims, remote outpost records and saved outpost records, and most checks allow a
 * courier at once when its workplace resolves as UNMANAGED.
 */
package dev.valralin.supply;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Pickup;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.WarehouseRequestQueueModule;
import com.minecolonies.core.colony.jobs.JobDeliveryman;

import dev.valralin.outpost.OutpostRecord;
import dev.valralin.outpost.OutpostSavedData;
import dev.valralin.remote.RemoteModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class NativeCourierGuard {
    private NativeCourierGuard() {
    }

    /**
     * Besides passing checkWork, a managed courier must stand inside its home district and aim at
     * a block inside it; a null destination or an empty district is refused.
     */
    public static CourierDistrictPolicy.Decision checkDestination(
            final AbstractEntityCitizen courier,
            final BlockPos destination) {
        final var decision = checkWork(courier);
        if (!decision.allowed()) {
            return decision;
        }

        if (courier.getCitizenData() == null || !(courier.getCitizenData().getJob() instanceof final JobDeliveryman job)) {
            return decision;
        }
        // The cast holds: checkWork refuses a JobDeliveryman whose level is not a ServerLevel, so
        // reaching this line means it is one.
        final var level = (ServerLevel) courier.level();
        final var endpoint = NativeCourierDistricts.resolve(
                level,
                job.getColony().getID(),
                job.getCitizen().getWorkBuilding().getPosition());
        if (endpoint.status() == CourierDistrictPolicy.Status.UNMANAGED) {
            return decision;
        }

        final var records = OutpostSavedData.get(level).all();
        if (destination == null
                || endpoint.district().isEmpty()
                || !within(level, endpoint.district().get(), records, courier.blockPosition())
                || !within(level, endpoint.district().get(), records, destination)) {
            return new CourierDistrictPolicy.Decision(false, "Courier destination is outside its district");
        }
        return decision;
    }

    /**
     * Citizens without a delivery job pass with an empty reason, while a client-side level is
     * refused.
     */
    public static CourierDistrictPolicy.Decision checkWork(final AbstractEntityCitizen courier) {
        if (courier.getCitizenData() == null || !(courier.getCitizenData().getJob() instanceof final JobDeliveryman job)) {
            return new CourierDistrictPolicy.Decision(true, "");
        }
        if (!(courier.level() instanceof final ServerLevel level)) {
            return new CourierDistrictPolicy.Decision(false, "Server unavailable");
        }
        final var work = job.getCitizen().getWorkBuilding();
        final var home = NativeCourierDistricts.resolve(
                level,
                job.getColony().getID(),
                work == null ? null : work.getPosition());
        if (home.status() == CourierDistrictPolicy.Status.UNMANAGED) {
            return new CourierDistrictPolicy.Decision(true, "");
        }
        final var warehouse = job.findWareHouse();
        final var store = NativeCourierDistricts.resolve(
                level,
                job.getColony().getID(),
                warehouse == null ? null : warehouse.getPosition());
        // Home and store also fill the start and end slots, so this first check judges only the
        // courier's own workplace and warehouse endpoints.
        var decision = CourierDistrictPolicy.check(home, store, home, store);
        if (!decision.allowed()) {
            return decision;
        }
        // The first queued request that fails ends the loop and its refusal is returned; a token
        // with no request reaches checkRequest as null, which a managed workplace refuses.
        for (final var token : job.getTaskQueue()) {
            decision = checkRequest(
                    job,
                    job.getColony().getRequestManager().getRequestForToken(token));
            if (!decision.allowed()) {
                return decision;
            }
        }
        // Custody is validated only after the district and request checks have all passed.
        return NativeCourierCustody.validate(courier, job, level);
    }

    /**
     * Walks the remaining path in small steps and refuses it as soon as any sampled footprint
     * corner lands outside the home district; a null path is allowed.
     */
    public static CourierDistrictPolicy.Decision checkPath(final AbstractEntityCitizen courier, final Path path) {
        final var decision = checkWork(courier);
        if (!decision.allowed()) {
            return decision;
        }
        if (courier.getCitizenData() == null || !(courier.getCitizenData().getJob() instanceof final JobDeliveryman job)) {
            return decision;
        }
        final var level = (ServerLevel) courier.level();
        final var work = job.getCitizen().getWorkBuilding();
        final var home = NativeCourierDistricts.resolve(
                level,
                job.getColony().getID(),
                work == null ? null : work.getPosition());
        if (home.status() == CourierDistrictPolicy.Status.UNMANAGED || path == null) {
            return decision;
        }
        if (home.district().isEmpty()) {
            return new CourierDistrictPolicy.Decision(false, "Courier district unavailable");
        }
        final var district = home.district().get();
        final var records = OutpostSavedData.get(level).all();

        // Sampling starts from where the courier stands, so the gap to the first unvisited node is
        // covered too.
        var previous = courier.position();
        // Caps the work done on one path; a path with more than 4096 nodes is refused rather than
        // sampled.
        if (path.getNodeCount() > 4096) {
            return new CourierDistrictPolicy.Decision(false, "Courier path exceeds local validation limit");
        }
        // Starting at the next node index skips nodes the courier has already passed.
        for (var index = path.getNextNodeIndex(); index < path.getNodeCount(); index++) {
            final var node = path.getNode(index);
            // The node's block coordinates are shifted to the block's horizontal centre, while y
            // is kept at the node's floor level.
            final var next = new Vec3(node.x + 0.5D, node.y, node.z + 0.5D);
            // Four samples per block of distance: a segment 2.5 blocks long gives ceil(10.0) = 10
            // steps, so 11 points at fractions 0, 0.1, up to 1.0.
            final var steps = (int) Math.ceil(previous.distanceTo(next) * 4.0D);
            // 4096 steps means a segment longer than 1024 blocks is refused outright.
            if (steps > 4096) {
                return new CourierDistrictPolicy.Decision(
                        false,
                        "Courier path segment exceeds local validation limit");
            }
            // Sample the segment and test every corner of the courier's bounding box.
            for (var step = 0; step <= steps; step++) {
                // When the node sits on the previous point, steps is 0 and the fraction is fixed
                // at 0 to avoid dividing by zero.
                final var point = previous.lerp(next, steps == 0 ? 0.0D : step / (double) steps);
                final var radius = courier.getBbWidth() / 2.0D;
                // Tests the four horizontal corners at the sample's height; with a bounding-box
                // width of 0.6 and a point at x 10.5, the corners fall at x 10.2 and 10.8, both in
                // block 10.
                for (final var dx : new int[] {-1, 1}) {
                    for (final var dz : new int[] {-1, 1}) {
                        final var pos = BlockPos.containing(
                                point.x + dx * radius,
                                point.y,
                                point.z + dz * radius);
                        if (!within(level, district, records, pos)) {
                            return new CourierDistrictPolicy.Decision(false, "Courier path leaves its district");
                        }
                    }
                }
            }
            previous = next;
        }
        return decision;
    }

    /**
     * A block belongs to a district only if its chunk is loaded and claimed by the district's
     * colony; a remote record that covers the chunk then decides alone, and otherwise the saved
     * outpost records decide.
     */
    private static boolean within(
            final ServerLevel level,
            final CourierDistrictPolicy.District district,
            final List<OutpostRecord> records,
            final BlockPos position) {
        // A chunk that is not loaded counts as outside, so paths into unloaded terrain are
        // refused.
        if (!level.hasChunkAt(position)) {
            return false;
        }
        final var chunk = new ChunkPos(position);
        final var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
        if (claim == null || claim.getOwningColony() != district.colonyId()) {
            return false;
        }
        // Any runtime failure while reading remote records counts as outside the district.
        try {
            final var remote = NativeCourierDistricts.remoteRecords(level, district.colonyId());
            final var containingRemote = remote.stream()
                    .filter(r -> r.draft().chunks().contains(chunk))
                    .findFirst();
            if (containingRemote.isPresent()) {
                final var r = containingRemote.orElseThrow();
                // A chunk covered by a remote record belongs only to the district of that same
                // outpost, and only while the record's phase is STAGING, BUILDING or OPERATING.
                return district.outpostId().filter(r.id()::equals).isPresent()
                        && Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING,
                                RemoteModels.Phase.OPERATING).contains(r.phase());
            }
            // A district whose outpost is a remote one accepts no chunk that its record does not
            // cover, so it never falls back to the saved records below.
            if (district.outpostId().isPresent()
                    && remote.stream().anyMatch(r -> r.id().equals(district.outpostId().orElseThrow()))) {
                return false;
            }
        } catch (final RuntimeException ignored) {
            return false;
        }
        final var containing = records.stream()
                .filter(r -> r.approvedChunks().contains(chunk))
                .findFirst();
        // The colony's own district accepts only chunks that no saved record approves; an outpost
        // district requires the first record approving the chunk to be its own and ACTIVE.
        return district.outpostId().isEmpty() ? containing.isEmpty()
                : containing.isPresent() && containing.get().id().equals(district.outpostId().get())
                        && containing.get().state() == OutpostRecord.State.ACTIVE;
    }

    /**
     * Deliveries are judged on their start and target; pickups run from the requester's location
     * to the warehouse; any other request type is refused under a managed workplace.
     */
    public static CourierDistrictPolicy.Decision checkRequest(
            final ServerLevel level,
            final int colonyId,
            final BlockPos workplace,
            final BlockPos warehouse,
            final IRequest<?> request) {
        final var work = NativeCourierDistricts.resolve(level, colonyId, workplace);
        if (work.status() == CourierDistrictPolicy.Status.UNMANAGED) {
            return new CourierDistrictPolicy.Decision(true, "");
        }
        if (request == null) {
            return new CourierDistrictPolicy.Decision(false, "Courier request unavailable");
        }
        final var store = NativeCourierDistricts.resolve(level, colonyId, warehouse);
        if (request.getRequest() instanceof final Delivery delivery) {
            return CourierDistrictPolicy.check(
                    work,
                    store,
                    resolve(level, colonyId, delivery.getStart()),
                    resolve(level, colonyId, delivery.getTarget()));
        }
        if (request.getRequest() instanceof Pickup) {
            return CourierDistrictPolicy.check(
                    work,
                    store,
                    resolve(level, colonyId, request.getRequester().getLocation()),
                    store);
        }
        return new CourierDistrictPolicy.Decision(false, "Unsupported managed courier request");
    }

    /**
     * A null location, or one in another dimension, resolves as BLOCKED instead of being looked
     * up.
     */
    private static CourierDistrictPolicy.Endpoint resolve(
            final ServerLevel level,
            final int colonyId,
            final ILocation location) {
        if (location == null || !level.dimension().equals(location.getDimension())) {
            return new CourierDistrictPolicy.Endpoint(
                    CourierDistrictPolicy.Status.BLOCKED,
                    Optional.empty(),
                    "Courier request crosses dimensions");
        }
        return NativeCourierDistricts.resolve(level, colonyId, location.getInDimensionLocation());
    }

    /**
     * Workplace or warehouse positions are passed as null when the building is missing, leaving
     * NativeCourierDistricts to resolve them.
     */
    public static CourierDistrictPolicy.Decision checkRequest(
            final JobDeliveryman job,
            final IRequest<?> request) {
        if (!(job.getColony().getWorld() instanceof final ServerLevel level)) {
            return new CourierDistrictPolicy.Decision(false, "Server unavailable");
        }
        final var work = job.getCitizen().getWorkBuilding();
        final var warehouse = job.findWareHouse();
        return checkRequest(
                level,
                job.getColony().getID(),
                work == null ? null : work.getPosition(),
                warehouse == null ? null : warehouse.getPosition(),
                request);
    }

    /**
     * The warehouse endpoint fills the home, store and start slots and the requester is the
     * destination, so this asks whether stock may leave this warehouse for that requester.
     */
    public static boolean warehouseStockAllowed(
            final IRequestManager manager,
            final BlockPos warehouse,
            final IRequest<?> request) {
        if (!(manager.getColony().getWorld() instanceof final ServerLevel level) || request == null) {
            return false;
        }
        final var source = NativeCourierDistricts.resolve(level, manager.getColony().getID(), warehouse);
        final var destination = resolve(level, manager.getColony().getID(), request.getRequester().getLocation());
        return CourierDistrictPolicy.check(source, source, source, destination).allowed();
    }

    /**
     * An unmanaged warehouse is always eligible; a managed one must be ACTIVE and have at least
     * one assigned courier whose workplace passes checkRequest for this request.
     */
    public static boolean eligible(
            final IRequestManager manager,
            final BlockPos warehouse,
            final IRequest<?> request) {
        if (!(manager.getColony().getWorld() instanceof final ServerLevel level)) {
            return false;
        }
        final var endpoint = NativeCourierDistricts.resolve(level, manager.getColony().getID(), warehouse);
        if (endpoint.status() == CourierDistrictPolicy.Status.UNMANAGED) {
            return true;
        }
        if (endpoint.status() != CourierDistrictPolicy.Status.ACTIVE) {
            return false;
        }
        final var building = manager.getColony().getServerBuildingManager().getBuilding(warehouse);
        if (building == null || !building.hasModule(BuildingModules.WAREHOUSE_COURIERS)) {
            return false;
        }
        for (final var citizen : building.getModule(BuildingModules.WAREHOUSE_COURIERS).getAssignedCitizen()) {
            final var work = citizen.getWorkBuilding();
            if (work != null && checkRequest(level, manager.getColony().getID(), work.getPosition(), warehouse, request).allowed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tokens whose request cannot be found are kept, the rest only if checkRequest passes for this
     * job, and the backing list's order is preserved.
     */
    public static List<IToken<?>> selectionQueue(
            final JobDeliveryman job,
            final WarehouseRequestQueueModule module) {
        final List<IToken<?>> backing = module.getMutableRequestList();
        final var selected = new ArrayList<IToken<?>>();
        for (final var token : backing) {
            final var request = job.getColony().getRequestManager().getRequestForToken(token);
            if (request == null || checkRequest(job, request).allowed()) {
                selected.add(token);
            }
        }
        // Removals from the filtered view are forwarded to the module's backing list.
        return new ArrayList<>(selected) {
            @Override
            public boolean removeAll(final Collection<?> tokens) {
                // Only tokens that appear in this filtered view are removed, so tokens hidden by
                // the filter stay in the backing list even when they are passed in.
                final var removals = new ArrayList<>(this);
                removals.retainAll(tokens);
                // The return value reports whether the backing list changed; removals other than
                // removeAll, such as remove or clear, change only this copy.
                final var changed = backing.removeAll(removals);
                super.removeAll(removals);
                return changed;
            }
        };
    }
}
