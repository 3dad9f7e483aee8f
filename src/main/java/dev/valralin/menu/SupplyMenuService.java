/*
 * Builds the owner-only menu snapshot and carries out the outpost pause action. snapshot checks
 * ownership, then makes hut rows by inspecting each colony building and finding its district. It
 * then makes district rows from drafts, the home district and outposts, and route rows from the
 * player's supply routes whose ends both lie in this colony. Route labels are looked up in the
 * finished hut rows. Each list is sorted before paging, so page indexes stay stable between
 * refreshes of unchanged data.
 */
package dev.valralin.menu;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;

import dev.valralin.outpost.OutpostRecord;
import dev.valralin.outpost.OutpostSavedData;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.supply.NativeCourierDistricts;
import dev.valralin.supply.NativeSupplyService;
import dev.valralin.supply.SupplyNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class SupplyMenuService {
    private SupplyMenuService() {}

    public static IColony owned(ServerPlayer actor, int colonyId) {
        IColony colony = IColonyManager.getInstance()
            .getColonyByDimension(colonyId, actor.level().dimension());
        // A missing colony and a non-owner get the same SecurityException, so callers cannot tell
        // the two apart.
        if (colony == null || !actor.getUUID().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only this colony's owner can manage outposts and supplies");
        }
        return colony;
    }

    public static boolean loaded(ServerLevel level, BlockPos position) {
        return level.hasChunkAt(position);
    }

    public static SupplyMenuModels.MenuSnapshot snapshot(
        ServerPlayer actor, int colonyId, int hutPage, int districtPage, int routePage) {
        // The ownership check runs first, so a non-owner fails before any saved data is read.
        IColony colony = owned(actor, colonyId);
        ServerLevel level = actor.serverLevel();
        OutpostSavedData outposts = OutpostSavedData.get(level);
        List<OutpostRecord> records = outposts.all().stream()
            .filter(record -> record.colonyId() == colonyId).toList();
        // Drafts belong to the acting player and this colony, and cancelled ones are dropped;
        // proposed drafts still get a district row but never claim huts.
        List<RemoteModels.Development> drafts = RemoteDevelopmentData.get(level).all().stream()
            .filter(record -> record.owner().equals(actor.getUUID())
                && record.draft().request().colonyId() == colonyId
                && record.phase() != RemoteModels.Phase.CANCELLED).toList();

        ArrayList<SupplyMenuModels.HutRow> hutRows = new ArrayList<>();
        for (IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
            // An approved outpost chunk wins; failing that, a non-proposed draft covering the
            // chunk; failing both, the hut counts as Home.
            Optional<OutpostRecord> district = records.stream()
                .filter(record -> record.approvedChunks().contains(new ChunkPos(building.getPosition())))
                .findFirst();
            boolean eligible = true;
            String detail = "Ready";
            // Only IllegalArgumentException marks a hut ineligible, and its message becomes the
            // shown detail; any other exception aborts the whole snapshot.
            try {
                NativeMenuBuildings.inspect(level, colonyId, building.getPosition());
            } catch (IllegalArgumentException e) {
                eligible = false;
                detail = e.getMessage();
            }
            // A blank custom name falls back to the translated display name of the building type.
            hutRows.add(new SupplyMenuModels.HutRow(building.getPosition(),
                SupplyMenuModels.text(building.getCustomName().isBlank()
                    ? Component.translatable(building.getBuildingDisplayName()).getString()
                    : building.getCustomName()),
                district.map(OutpostRecord::name).orElseGet(() -> drafts.stream()
                    .filter(record -> record.phase() != RemoteModels.Phase.PROPOSED
                        && record.draft().chunks().contains(new ChunkPos(building.getPosition())))
                    .map(record -> record.draft().request().name()).findFirst().orElse("Home")),
                SupplyMenuModels.text(detail), eligible));
        }
        // The block position breaks ties between huts with the same district and name, so the
        // order is total.
        hutRows.sort(Comparator.comparing(SupplyMenuModels.HutRow::district)
            .thenComparing(SupplyMenuModels.HutRow::name)
            .thenComparingLong(row -> row.position().asLong()));

        ArrayList<SupplyMenuModels.DistrictRow> districtRows = new ArrayList<>();
        // Remote developments first, then the home district, then outposts.
        drafts.stream().sorted(Comparator.comparing(record -> record.draft().request().name())).forEach(
            record -> districtRows.add(new SupplyMenuModels.DistrictRow(record.id(),
                record.draft().request().name(), record.phase().name().replace('_', ' '),
                record.draft().buildings().size(), record.phase() == RemoteModels.Phase.PAUSED)));
        // The Home row has a fixed id, is never marked paused, and counts the hut rows whose
        // district is "Home".
        districtRows.add(new SupplyMenuModels.DistrictRow(new UUID(0L, 0L), "Home",
            "Main colony", (int) hutRows.stream().filter(row -> row.district().equals("Home")).count(), false));
        // Outposts with equal names are ordered by id so paging stays stable.
        records.stream().sorted(Comparator.comparing(OutpostRecord::name).thenComparing(OutpostRecord::id))
            .forEach(record -> districtRows.add(new SupplyMenuModels.DistrictRow(record.id(),
                SupplyMenuModels.text(record.name()), record.blockers().isEmpty()
                    ? switch (record.state()) {
                        case ACTIVE -> "Active";
                        case PAUSED -> "Paused";
                        case PLANNED -> "Not active";
                        case RECOVERY_NEEDED -> "Recovery needed";
                    }
                    : SupplyMenuModels.text(record.blockers().getFirst()), record.buildings().size(),
                record.state() != OutpostRecord.State.ACTIVE)));

        NativeSupplyService service = NativeSupplyService.get(level);
        ArrayList<SupplyMenuModels.RouteRow> routeRows = new ArrayList<>();
        HashMap<UUID, NativeSupplyService.Endpoint> endpoints = new HashMap<>();
        // Endpoints are indexed by id so each route can find both of its ends.
        service.endpoints(actor.getUUID()).forEach(endpoint -> endpoints.put(endpoint.id(), endpoint));
        for (SupplyNetwork.RouteView route : service.routes(actor.getUUID())) {
            NativeSupplyService.Endpoint source = endpoints.get(route.source());
            NativeSupplyService.Endpoint destination = endpoints.get(route.destination());
            // Routes with an unknown end or an end in another colony are left out of this colony's
            // menu.
            if (source == null || destination == null || source.colony() != colonyId || destination.colony() != colonyId) {
                continue;
            }
            SupplyNetwork.RouteSettings settings = service.settings(route.id());
            routeRows.add(new SupplyMenuModels.RouteRow(route.id(),
                name(hutRows, source.position()), name(hutRows, destination.position()), settings.item(),
                settings.target(), settings.reserve(), settings.batch(), settings.paused(),
                settings.disabled(), status(route.reason()), route.cargo().getCount(),
                (route.remainingTicks() + 19) / 20, route.delivered()));
        }
        routeRows.sort(Comparator.comparing(SupplyMenuModels.RouteRow::source)
            .thenComparing(SupplyMenuModels.RouteRow::id));
        // page throws for an index past the last page, so a stale page number fails the whole
        // snapshot and asks for a refresh.
        return new SupplyMenuModels.MenuSnapshot(colonyId, SupplyMenuModels.text(colony.getName()),
            SupplyMenuModels.page(hutRows, hutPage), SupplyMenuModels.page(districtRows, districtPage),
            SupplyMenuModels.page(routeRows, routePage),
            service.problem().isEmpty() ? "" : "Supply recovery needed; ask the server operator to check the log");
    }

    /**
     * Label is the hut name followed by its short coordinates, or "Unavailable hut" when no colony
     * building stands at that position.
     */
    private static String name(List<SupplyMenuModels.HutRow> huts, BlockPos position) {
        return huts.stream().filter(row -> row.position().equals(position))
            .map(row -> row.name() + " (" + position.toShortString() + ")").findFirst()
            .orElse("Unavailable hut");
    }

    public static String status(SupplyNetwork.Reason reason) {
        // The switch has no default, so a new Reason constant will not compile until it gets a
        // label here.
        return switch (reason) {
            case IDLE -> "Waiting for shipment";
            case TRAVELLING -> "Delivering";
            case TARGET_MET -> "Destination stocked";
            case SOURCE_RESERVE -> "Keeping source reserve";
            case SOURCE_UNAVAILABLE -> "Source unavailable";
            case DESTINATION_UNAVAILABLE -> "Destination unavailable";
            case DESTINATION_FULL -> "Destination full";
            case RETURN_FULL -> "Return inventory full";
            case PAUSED -> "Paused";
            case RETURNING -> "Returning cargo";
            case DISABLED -> "Stopped";
            case BUDGET_EXHAUSTED -> "Approved allowance used";
        };
    }

    /** Pauses or reactivates an outpost of a colony the actor owns. */
    public static void pauseOutpost(ServerPlayer actor, int colonyId, UUID recordId, boolean paused) {
        // Ownership is checked before the record is looked up, so a non-owner cannot learn which
        // outpost ids exist.
        owned(actor, colonyId);
        OutpostSavedData outposts = OutpostSavedData.get(actor.serverLevel());
        OutpostRecord record = outposts.find(recordId).orElseThrow(() -> new IllegalArgumentException("Unknown outpost"));
        // Without this check, an owner could change an outpost of another colony by passing their
        // own colony id.
        if (record.colonyId() != colonyId) {
            throw new SecurityException("Outpost belongs to another colony");
        }
        if (paused) {
            // Pausing stores a PAUSED copy of the record, while reactivation goes through
            // NativeCourierDistricts.activate and does not set the state directly.
            outposts.register(record.withState(OutpostRecord.State.PAUSED));
        } else {
            NativeCourierDistricts.activate(actor.serverLevel(), recordId);
        }
    }
}
