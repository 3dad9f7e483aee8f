// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

/** The couriers a warehouse serves with: up to twice its level. */
public class CourierAssignmentModule extends AbstractAssignedCitizenModule {
    @Override public int getModuleMax() { return Math.max(1, building.getBuildingLevel() * 2); }
}
