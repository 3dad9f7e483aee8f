// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import net.minecraft.core.BlockPos;

public class BuildingBuilder extends AbstractBuildingStructureBuilder {
    public BuildingBuilder(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "builder"; }
    @Override public int getMaxBuildingLevel() { return 5; }
}
