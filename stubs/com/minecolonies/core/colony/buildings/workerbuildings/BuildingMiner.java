// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.buildings.modules.SettingsModule;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;

public class BuildingMiner extends AbstractBuildingStructureBuilder {
    public static final SettingsModule.Key<BlockItem> FILL_BLOCK = new SettingsModule.Key<>("fillblock", (BlockItem) Items.DIRT);

    public BuildingMiner(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "miner"; }
    @Override public int getMaxBuildingLevel() { return 5; }
}
