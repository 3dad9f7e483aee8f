// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.requestsystem.resolvers.core;

import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import java.util.List;

/** Resolves deliverable requests from the stock of the warehouse at its location (by queueing a courier delivery). */
public abstract class AbstractWarehouseRequestResolver {
    private final ILocation location;
    private final IToken<?> id;

    protected AbstractWarehouseRequestResolver(ILocation location, IToken<?> id) { this.location = location; this.id = id; }

    public ILocation getLocation() { return location; }
    public IToken<?> getId() { return id; }

    protected BuildingWareHouse warehouse(IRequestManager manager) {
        return manager.getColony().getServerBuildingManager().getBuilding(location.getInDimensionLocation()) instanceof BuildingWareHouse w ? w : null;
    }

    /** How many of the request's items the warehouse holds (hut and racks). */
    protected abstract int getWarehouseInternalCount(BuildingWareHouse warehouse, IRequest<?> request);

    public boolean canResolveRequest(IRequestManager manager, IRequest<?> request) {
        BuildingWareHouse warehouse = warehouse(manager);
        return warehouse != null && request.getRequest() instanceof IDeliverable need
            && !warehouse.getPosition().equals(request.getRequester().getLocation().getInDimensionLocation())
            && getWarehouseInternalCount(warehouse, request) >= need.getMinimumCount();
    }

    /** The follow-up requests needed: none, the stock is here. */
    public List<IToken<?>> attemptResolveRequest(IRequestManager manager, IRequest<?> request) { return List.of(); }

    /** Queues the request for the warehouse's couriers. */
    public void resolveRequest(IRequestManager manager, IRequest<?> request) {
        BuildingWareHouse warehouse = warehouse(manager);
        if (warehouse != null) warehouse.getModule(BuildingModules.WAREHOUSE_REQUEST_QUEUE).addRequest(request.getId());
    }

    protected static int count(BuildingWareHouse warehouse, IRequest<?> request) {
        if (!(request.getRequest() instanceof IDeliverable need) || warehouse.getTileEntity() == null) return 0;
        int total = 0;
        var level = warehouse.getTileEntity().getLevel();
        List<net.neoforged.neoforge.items.IItemHandler> inventories = new java.util.ArrayList<>(List.of(warehouse.getTileEntity().getInventory()));
        for (var pos : warehouse.getContainers())
            if (level.getBlockEntity(pos) instanceof com.minecolonies.core.tileentities.TileEntityRack rack) inventories.add(rack.getInventory());
        for (var inv : inventories)
            for (int i = 0; i < inv.getSlots(); i++) if (need.matches(inv.getStackInSlot(i))) total += inv.getStackInSlot(i).getCount();
        return total;
    }
}
