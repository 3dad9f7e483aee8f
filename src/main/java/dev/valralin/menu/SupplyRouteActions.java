/*
 * Validates and applies a player's requests to create or change supply routes between colony huts.
 * create checks colony ownership, value ranges, the held item, both huts' district status, that
 * exactly one hut is in an outpost, and the supply service's health. It then reuses or binds an
 * endpoint for each hut and links the two. change finds the route among the actor's own routes,
 * checks that both of its endpoints belong to the given colony, then cancels the route or sets its
 * pause flag.
 */
package dev.valralin.menu;

import dev.valralin.supply.CourierDistrictPolicy;
import dev.valralin.supply.NativeCourierDistricts;
import dev.valralin.supply.NativeSupplyService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class SupplyRouteActions {
    private SupplyRouteActions() {}

    public enum RouteAction { PAUSE, RESUME, STOP }

    public static UUID create(
        ServerPlayer actor, int colonyId, BlockPos source, BlockPos destination,
        int target, int reserve, int batch
    ) {
        // The result is discarded, so this call matters only for its checks; any rejection has to
        // come from it throwing.
        SupplyMenuService.owned(actor, colonyId);
        // All bounds are inclusive: reserve 0 and batch 64 pass, while batch 65 or target 0 are
        // rejected.
        if (source.equals(destination) || target < 1 || target > 4096
            || reserve < 0 || reserve > 4096 || batch < 1 || batch > 64) {
            throw new IllegalArgumentException("Choose different huts and valid stock limits (target 1–4096, reserve 0–4096, shipment 1–64)");
        }
        // A single copy of the held stack serves as the route's item template; an empty hand gives
        // an empty copy, which the next line rejects.
        var item = actor.getMainHandItem().copyWithCount(1);
        if (item.isEmpty()) throw new IllegalArgumentException("Hold the item you want to ship");
        var from = NativeCourierDistricts.resolve(actor.serverLevel(), colonyId, source);
        var to = NativeCourierDistricts.resolve(actor.serverLevel(), colonyId, destination);
        if (from.status() != CourierDistrictPolicy.Status.ACTIVE
            || to.status() != CourierDistrictPolicy.Status.ACTIVE) {
            throw new IllegalArgumentException("Both huts must be loaded and in active districts");
        }
        // A route always connects a Home hut with an outpost hut.
        boolean fromOut = from.district().orElseThrow().outpostId().isPresent();
        boolean toOut = to.district().orElseThrow().outpostId().isPresent();
        // Equal flags mean both huts are on the same side, for example two Home huts give false
        // and false.
        if (fromOut == toOut) throw new IllegalArgumentException("Choose one Home hut and one active outpost hut");
        var service = NativeSupplyService.get(actor.serverLevel());
        if (!service.problem().isEmpty()) throw new IllegalArgumentException("Supply recovery needed; ask the server operator to check the log");
        // Both huts are checked before either is bound, so a bad destination cannot leave a newly
        // bound source endpoint behind.
        validateExisting(service, actor, source, fromOut);
        validateExisting(service, actor, destination, toOut);
        var a = bind(service, actor, source, fromOut);
        var b = bind(service, actor, destination, toOut);
        // The route id returned by the service is passed back to the caller.
        return service.link(actor.getUUID(), a.name(), b.name(), item, target, reserve, batch);
    }

    private static void validateExisting(
        NativeSupplyService service, ServerPlayer actor, BlockPos pos, boolean outpost
    ) {
        // A hut with no endpoint passes; an existing one must have the same outpost flag and an
        // availability of exactly "Ready".
        service.endpointAt(actor.getUUID(), pos).ifPresent(e -> {
            if (e.outpost() != outpost || !service.availability(e).equals("Ready")) {
                throw new IllegalArgumentException("A previous supply binding no longer matches this hut; ask the server operator to review it");
            }
        });
    }

    // Reuses the hut's existing endpoint, or binds it under a freshly generated name.
    private static NativeSupplyService.Endpoint bind(
        NativeSupplyService service, ServerPlayer actor, BlockPos pos, boolean outpost
    ) {
        return service.endpointAt(actor.getUUID(), pos).orElseGet(() -> {
            service.bind(
                actor.getUUID(), pos, "hut-"
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 28), outpost
            );
            // The endpoint is read back after binding, and this throws if the bind did not
            // register one at this position.
            return service.endpointAt(actor.getUUID(), pos).orElseThrow();
        });
    }

    public static void change(ServerPlayer actor, int colonyId, UUID route, RouteAction action) {
        SupplyMenuService.owned(actor, colonyId);
        var service = NativeSupplyService.get(actor.serverLevel());
        // Only the actor's own routes are searched, so another player's route id fails here as
        // "Route unavailable".
        var r = service.routes(actor.getUUID()).stream().filter(v -> v.id().equals(route))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("Route unavailable"));
        // These are the ids of the actor's endpoints in this colony; a route counts as local only
        // if both its ends are in this list.
        var local = service.endpoints(actor.getUUID()).stream()
            .filter(e -> e.colony() == colonyId).map(NativeSupplyService.Endpoint::id).toList();
        if (!local.contains(r.source()) || !local.contains(r.destination())) {
            throw new SecurityException("Route belongs to another colony");
        }
        if (action == RouteAction.STOP) {
            service.cancel(actor.getUUID(), route);
        } else {
            // A disabled route has been stopped, so both PAUSE and RESUME are refused for it,
            // while STOP above is never refused on these grounds.
            if (service.settings(route).disabled()) {
                throw new IllegalArgumentException("Stopped routes cannot resume; create a new route");
            }
            // The flag is true for PAUSE and false for RESUME.
            service.pause(actor.getUUID(), route, action == RouteAction.PAUSE);
        }
    }
}
