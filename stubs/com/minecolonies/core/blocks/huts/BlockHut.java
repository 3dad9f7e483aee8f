// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.blocks.huts;

import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import net.minecraft.resources.ResourceLocation;

/** MineColonies' hut blocks (BlockHutBuilder, BlockHutWareHouse, ...) in one class: hut name and building id. */
public class BlockHut extends AbstractBlockHut<BlockHut> {
    private final String hutName;
    private final String building;

    public BlockHut(String hutName, String building) { this.hutName = hutName; this.building = building; }

    @Override public String getHutName() { return hutName; }
    @Override public BuildingEntry getBuildingEntry() {
        return CommonMinecoloniesAPIImpl.BUILDING_REGISTRY.get(ResourceLocation.fromNamespaceAndPath("minecolonies", building));
    }
}
