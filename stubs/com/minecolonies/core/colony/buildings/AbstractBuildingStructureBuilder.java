// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;

/** A hut whose worker builds structures (builder, miner): its current work order and the resources it needs. */
public abstract class AbstractBuildingStructureBuilder extends AbstractBuilding {
    private final Map<String, BuildingBuilderResource> neededResources = new LinkedHashMap<>();
    private int totalStages;

    protected AbstractBuildingStructureBuilder(IColony colony, BlockPos pos) { super(colony, pos); }

    /** The work order claimed by this hut, or null. */
    public IBuilderWorkOrder getWorkOrder() {
        for (var order : getColony().getWorkManager().getWorkOrders().values())
            if (order instanceof IBuilderWorkOrder b && getPosition().equals(order.getClaimedBy())) return b;
        return null;
    }

    public Map<String, BuildingBuilderResource> getNeededResources() { return neededResources; }
    public void setTotalStages(int stages) { totalStages = stages; }
    public int getTotalStages() { return totalStages; }
}
