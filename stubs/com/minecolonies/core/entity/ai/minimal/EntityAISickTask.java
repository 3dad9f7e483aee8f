// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.minimal;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.ai.statemachine.states.IState;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;

/**
 * A sick citizen's recovery: look for a hospital (the town hall here), go there, wait to be cured; without one,
 * go home and wait. The cure itself is applied when the citizen holds its cure items (APPLY_CURE).
 */
public class EntityAISickTask {
    public enum DiseaseState implements IState { IDLE, CHECK_FOR_CURE, GO_TO_HUT, SEARCH_HOSPITAL, GO_TO_HOSPITAL, WAIT_FOR_CURE, APPLY_CURE, WANDER }

    private final EntityCitizen citizen;
    private IBuilding hospital;

    public EntityAISickTask(EntityCitizen citizen) { this.citizen = citizen; }

    public IState searchHospital() {
        hospital = citizen.getCitizenData().getColony().getServerBuildingManager().getTownHall();
        return hospital == null ? DiseaseState.GO_TO_HUT : DiseaseState.GO_TO_HOSPITAL;
    }

    public IState goToHut() {
        IBuilding home = citizen.getCitizenData().getHomeBuilding();
        if (home == null) return DiseaseState.WANDER;
        return EntityNavigationUtils.walkToBuilding(citizen, home) ? DiseaseState.WAIT_FOR_CURE : DiseaseState.GO_TO_HUT;
    }

    public IState goToHospital() {
        if (hospital == null) return DiseaseState.SEARCH_HOSPITAL;
        return EntityNavigationUtils.walkToBuilding(citizen, hospital) ? DiseaseState.WAIT_FOR_CURE : DiseaseState.GO_TO_HOSPITAL;
    }

    public IState waitForCure() {
        var disease = citizen.getCitizenData().getCitizenDiseaseHandler().getDisease();
        if (disease == null) return DiseaseState.IDLE;
        var inventory = citizen.getCitizenData().getInventory();
        for (var cure : disease.cureItems()) {
            boolean held = false;
            for (int i = 0; i < inventory.getSlots(); i++) if (com.minecolonies.core.datalistener.model.Disease.hasCureItem(cure).test(inventory.getStackInSlot(i))) held = true;
            if (!held) return DiseaseState.WAIT_FOR_CURE;
        }
        return DiseaseState.APPLY_CURE;
    }
}
