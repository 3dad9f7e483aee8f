// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.Skill;
import java.util.function.Function;

/** The courier hut's worker: also joins the nearest warehouse with room. */
public class DeliverymanAssignmentModule extends WorkerBuildingModule {
    public DeliverymanAssignmentModule(JobEntry entry, Function<IBuilding, Integer> size) { super(entry, Skill.Agility, Skill.Adaptability, true, size); }

    @Override
    protected void onAssignment(ICitizenData citizen) {
        super.onAssignment(citizen);
        var nearest = new java.util.ArrayList<>(building.getColony().getServerBuildingManager().getWareHouses());
        nearest.sort(java.util.Comparator.comparingDouble(w -> w.getPosition().distSqr(building.getPosition())));
        for (IWareHouse w : nearest) {
            CourierAssignmentModule couriers = w.getModule(BuildingModules.WAREHOUSE_COURIERS);
            if (couriers != null && (couriers.hasAssignedCitizen(citizen) || couriers.assignCitizen(citizen))) return;
        }
    }

    @Override
    protected void onRemoval(ICitizenData citizen) {
        for (IWareHouse w : building.getColony().getServerBuildingManager().getWareHouses()) {
            CourierAssignmentModule couriers = w.getModule(BuildingModules.WAREHOUSE_COURIERS);
            if (couriers != null) couriers.removeCitizen(citizen);
        }
        super.onRemoval(citizen);
    }
}
