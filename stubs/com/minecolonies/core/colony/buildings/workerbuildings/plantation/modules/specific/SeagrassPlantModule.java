// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings.plantation.modules.specific;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.equipment.ModEquipmentTypes;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;

/** The plantation's seagrass field. */
public class SeagrassPlantModule extends AbstractBuildingModule {
    /** The tool the planter harvests seagrass with (none: by hand). */
    public EquipmentTypeEntry getRequiredTool() { return ModEquipmentTypes.none.get(); }
}
