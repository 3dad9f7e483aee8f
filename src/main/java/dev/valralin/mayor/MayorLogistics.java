/*
 * Links a development's warehouse and its courier. warehouse finds the first paid warehouse plan
 * whose anchor holds a built BuildingWareHouse. ready reports whether the approved courier is
 * working in a paid courier hut and is registered with that warehouse. reconcile makes those two
 * assignments when it can, and saves a colony checkpoint only when one of them changed.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.CourierAssignmentModule;
import com.minecolonies.core.colony.buildings.modules.DeliverymanAssignmentModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.jobs.JobDeliveryman;

import dev.valralin.remote.FoundingConstructionSupplies;
import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Warehouse and courier logistics for Mayor-owned development. */
public final class MayorLogistics {
    private MayorLogistics() {}

    /**
     * Plans are checked in draft order, and the first that resolves to a built warehouse above
     * level 0 wins. The result is empty when the colony is not found in this dimension or no plan
     * qualifies.
     */
    public static Optional<BuildingWareHouse> warehouse(ServerLevel level, UUID id) {
        var r = RemoteDevelopmentData.get(level).find(id).orElseThrow();
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
            r.draft().request().colonyId(), level.dimension());
        if (colony == null) return Optional.empty();
        return r.draft().buildings().stream()
            .filter(p -> p.role().equals("warehouse") && FoundingPlacement.isPaidAnchor(level, p))
            .map(p -> colony.getServerBuildingManager().getBuilding(p.anchor()))
            .filter(b -> b instanceof BuildingWareHouse && b.isBuilt() && b.getBuildingLevel() > 0)
            .map(b -> (BuildingWareHouse) b)
            .findFirst();
    }

    /**
     * Read-only check that is true only when a warehouse exists, the Mayor is available and every
     * courier test below passes.
     */
    public static boolean ready(ServerLevel level, UUID id) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        var r = data.find(id).orElseThrow();
        var warehouse = warehouse(level, id);
        if (warehouse.isEmpty() || !MayorService.available(level, id)) return false;
        // When the roster has no courier member, id 0 is looked up in its place.
        ICitizenData courier = warehouse.orElseThrow().getColony().getCitizenManager().getCivilian(
            FoundingRoster.member(data, id, FoundingRoster.Role.COURIER)
                .map(FoundingRoster.Member::citizenId).orElse(0));
        // The courier must be unpaused, still match the approved UUID for its id, hold a
        // deliveryman job and have a live entity. It must also work in a built building on a paid
        // courier plan anchor and be listed among the warehouse's couriers.
        return courier != null && !courier.isPaused()
            && courier.getUUID().equals(data.approvedParty(id).get(courier.getId()))
            && courier.getJob() instanceof JobDeliveryman
            && courier.getEntity().filter(e -> e.isAlive() && !e.isRemoved()).isPresent()
            && courier.getWorkBuilding() != null && courier.getWorkBuilding().isBuilt()
            && r.draft().buildings().stream().anyMatch(p ->
                p.role().equals("courier") && p.anchor().equals(courier.getWorkBuilding().getPosition())
                    && FoundingPlacement.isPaidAnchor(level, p))
            && warehouse.orElseThrow().getModule(
                BuildingModules.WAREHOUSE_COURIERS).hasAssignedCitizen(courier);
    }

    public static RemoteModels.StepResult reconcile(ServerLevel level, UUID id) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        var r = data.find(id).orElseThrow();
        // Nothing happens until the warehouse-first condition holds, the Mayor is available and a
        // ticket exists.
        if (!FoundingConstructionSupplies.warehouseFirst(r) || !MayorService.available(level, id)
            || !RemoteTickets.snapshot(level).containsKey(id)) return idle();
        var warehouseOptional = warehouse(level, id);
        if (warehouseOptional.isEmpty()) return idle();
        IColony colony = warehouseOptional.orElseThrow().getColony();
        // A draft that gets this far must contain a courier plan, or orElseThrow raises
        // NoSuchElementException.
        var courierPlan = r.draft().buildings().stream()
            .filter(p -> p.role().equals("courier"))
            .findFirst().orElseThrow();
        var hut = colony.getServerBuildingManager().getBuilding(courierPlan.anchor());
        if (hut == null || !hut.isBuilt() || hut.getBuildingLevel() < 1
            || !FoundingPlacement.isPaidAnchor(level, courierPlan)) return idle();
        ICitizenData courier = colony.getCitizenManager().getCivilian(
            FoundingRoster.member(data, id, FoundingRoster.Role.COURIER)
                .map(FoundingRoster.Member::citizenId).orElse(0));
        // A missing or mismatched courier returns a step with one blocker instead of the idle
        // step.
        if (courier == null || !courier.getUUID().equals(data.approvedParty(id).get(courier.getId()))) {
            return new RemoteModels.StepResult("Needs original courier", List.of(
                "Approved courier unavailable"), false);
        }
        DeliverymanAssignmentModule courierWork = hut.getModule(BuildingModules.COURIER_WORK);
        var warehouse = warehouseOptional.orElseThrow();
        CourierAssignmentModule warehouseCouriers = warehouse.getModule(BuildingModules.WAREHOUSE_COURIERS);
        boolean changed = false;
        // Each assignment is made only when it is missing. When both are already in place, the
        // step reads "Local courier assigned" with progressed false.
        if (!courierWork.hasAssignedCitizen(courier)) {
            // Never take the courier away from a job it already holds.
            if (courier.getJob() != null || !courierWork.assignCitizen(courier)) {
                return new RemoteModels.StepResult("Needs courier",
                    List.of("Original courier is assigned elsewhere"), false);
            }
            changed = true;
        }
        if (!warehouseCouriers.hasAssignedCitizen(courier)) {
            // If the warehouse refuses the courier, a blocker is returned and no checkpoint is
            // saved in this call, even when the hut assignment above succeeded.
            if (!warehouseCouriers.assignCitizen(courier)) {
                return new RemoteModels.StepResult("Needs courier",
                    List.of("Warehouse courier assignment unavailable"), false);
            }
            changed = true;
        }
        // Example: a courier already in the hut but not yet listed at the warehouse gets one
        // assignment, which sets changed, saves the checkpoint and reports progress.
        if (changed) NativeFoundingCheckpoint.save(level, colony);
        return new RemoteModels.StepResult("Local courier assigned", List.of(), changed);
    }

    private static RemoteModels.StepResult idle() {
        return new RemoteModels.StepResult("Logistics reviewed", List.of(), false);
    }
}
