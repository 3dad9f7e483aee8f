// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;

/** Residents of a home: as many as the building's level. */
public class LivingBuildingModule extends AbstractAssignedCitizenModule {
    @Override public int getModuleMax() { return Math.max(1, building.getBuildingLevel()); }

    @Override
    protected void onAssignment(ICitizenData citizen) {
        if (citizen.getHomeBuilding() != null && citizen.getHomeBuilding() != building) {
            LivingBuildingModule old = citizen.getHomeBuilding().getFirstModuleOccurance(LivingBuildingModule.class);
            if (old != null) old.assignedCitizen.remove(citizen);
        }
        citizen.setHomeBuilding(building);
    }

    @Override protected void onRemoval(ICitizenData citizen) { if (citizen.getHomeBuilding() == building) citizen.setHomeBuilding(null); }
}
