/*
 * Turns a settlement's material needs into deliveries. reconcile takes the first QUEUED
 * construction entry, compares the builder's needed resources with the hut inventory, and for each
 * shortfall either draws on the paid founding kit or calls ensure. ensure checks the supply
 * service, reserves the amount against the allowance and Home reserve, binds Home and target
 * endpoints when absent, and links a managed route keyed by the operation UUID. Because reconcile
 * derives that UUID from fixed inputs, repeated passes find the same reservation and route instead
 * of creating new ones.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.remote.ConstructionJournal;
import dev.valralin.remote.FoundingConstructionSupplies;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.supply.NativeSupplyService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Gets the settlement's needs delivered: the paid construction kit first, then reserved, managed routes from Home. */
public final class MayorSupplyController {
    private MayorSupplyController() {}

    /**
     * Reports progress only when a new route is linked; a route already carrying this operation id
     * gives a non-progressed "travelling" result, so calling again never links a second one.
     */
    public static RemoteModels.StepResult ensure(ServerLevel level, UUID development, UUID operation,
                                                 BlockPos destination, ItemStack item, int count) {
        RemoteModels.Development r = RemoteDevelopmentData.get(level).find(development).orElseThrow();
        NativeSupplyService service = NativeSupplyService.get(level);
        // A non-blank service problem blocks every request before any other check runs.
        if (!service.problem().isBlank()) return blocked(service.problem());
        if (service.routes(r.owner()).stream().anyMatch(route -> route.id().equals(operation)))
            return new RemoteModels.StepResult("Supplies travelling from Home", List.of(), false);
        boolean warehouseFirst = FoundingConstructionSupplies.warehouseFirst(r);
        if (warehouseFirst && !MayorLogistics.ready(level, development))
            return blocked("Complete the local warehouse and courier first");
        // Warehouse-first settlements receive everything at their warehouse; its courier carries it on.
        BlockPos target = warehouseFirst ? MayorLogistics.warehouse(level, development).orElseThrow().getPosition() : destination;
        // The target must be one of the draft's anchors; its index in the plan list names the
        // outpost endpoint, after the first eight characters of the development UUID.
        int index = r.draft().buildings().stream().map(RemoteModels.BuildingPlan::anchor).toList().indexOf(target);
        if (index < 0) return blocked("Supplies can only go to an approved settlement hut");
        BlockPos home = r.draft().request().homeSupply();
        try {
            // Reserving comes first, so a refused reservation binds no endpoints and links no
            // route. The full count is reserved.
            if (!MayorReservations.reserve(level, development, operation, Map.of(new RemoteModels.ItemKey(item), count)))
                return blocked("Needs supplies within the approved allowance and Home reserve");
            if (service.endpointAt(r.owner(), home).isEmpty())
                service.bind(r.owner(), home, "Home " + r.draft().request().colonyId(), false);
            if (service.endpointAt(r.owner(), target).isEmpty())
                service.bind(r.owner(), target, "Outpost " + development.toString().substring(0, 8) + " " + index, true);
            // The route target is capped at 4096 and the batch at 64: a count of 100 gives 100 and
            // 64, a count of 5000 gives 4096 and 64, a count of 10 gives 10 and 10.
            service.linkManaged(r.owner(), development, operation, service.endpointAt(r.owner(), home).orElseThrow().id(),
                service.endpointAt(r.owner(), target).orElseThrow().id(), item, Math.min(4096, count), Math.min(64, count));
            return new RemoteModels.StepResult("Supplies sent from Home", List.of(), true);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return blocked(e.getMessage());
        }
    }

    /**
     * Returns idle when no entry is QUEUED, the colony is not loaded, or the station is not a
     * BuildingBuilder with a TileEntityColonyBuilding block entity.
     */
    public static RemoteModels.StepResult reconcile(ServerLevel level, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development r = data.find(development).orElseThrow();
        ConstructionJournal.Entry active = data.construction(development).values().stream()
            .filter(e -> e.state() == ConstructionJournal.State.QUEUED).findFirst().orElse(null);
        BlockPos station = r.draft().buildings().stream().filter(p -> p.role().equals("builder"))
            .findFirst().orElseThrow().anchor();
        var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
        if (active == null || colony == null || !(colony.getServerBuildingManager().getBuilding(station) instanceof BuildingBuilder builder)
            || !(level.getBlockEntity(station) instanceof TileEntityColonyBuilding hut)) return idle();
        // Until the warehouse and courier work, the builder draws on the paid kit; afterwards Home supplies it.
        boolean kit = FoundingConstructionSupplies.warehouseFirst(r) && !MayorLogistics.ready(level, development);
        RemoteModels.StepResult waiting = null;
        for (BuildingBuilderResource need : builder.getNeededResources().values()) {
            RemoteModels.ItemKey key = new RemoteModels.ItemKey(need.getItemStack());
            // Every hut slot with the same item and components counts: a need of 10 with stacks of
            // 4 and 3 in the hut leaves 3 missing.
            int missing = need.getAmount();
            for (int i = 0; i < hut.getInventory().getSlots(); i++) {
                ItemStack held = hut.getInventory().getStackInSlot(i);
                if (ItemStack.isSameItemSameComponents(held, key.stack())) missing -= held.getCount();
            }
            if (missing <= 0) continue;
            RemoteModels.StepResult result;
            if (kit) result = FoundingConstructionSupplies.supply(level, development, station, key.stack(), missing);
            else {
                // A name-based UUID from development, building, target and the saved item stack,
                // so the same need in the same job yields the same operation on every pass.
                UUID operation = UUID.nameUUIDFromBytes((development + ":construction:" + active.building() + ":"
                    + active.target() + ":" + key.stack().save(level.registryAccess())).getBytes(StandardCharsets.UTF_8));
                // A reservation keeps its first amount; asking again with another would conflict.
                MayorReservations.Entry reserved = MayorReservations.get(level).entries().get(operation);
                result = ensure(level, development, operation, station, key.stack(),
                    reserved == null ? missing : reserved.cost().get(key));
            }
            // The first result that progressed ends the pass, so each call starts at most one new
            // supply action.
            if (result.progressed()) return result;
            // The first result is kept unless a later one carries blockers: a "travelling" wait
            // followed by a blocked need returns the blocked one.
            if (waiting == null || !result.blockers().isEmpty()) waiting = result;
        }
        return waiting == null ? idle() : waiting;
    }

    /**
     * Returned when nothing is missing or no construction can be served.
     */
    private static RemoteModels.StepResult idle() {
        return new RemoteModels.StepResult("Builder has its materials", List.of(), false);
    }

    /**
     * Every blocked result shares one status and lists its message as the single blocker.
     */
    private static RemoteModels.StepResult blocked(String message) {
        return new RemoteModels.StepResult("Waiting for supplies", List.of(message), false);
    }
}
