// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.requestsystem.resolvers;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Pickup;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import java.util.List;

/** Resolves deliveries and pickups by handing them to a courier of the warehouse at its location. */
public class DeliverymenRequestResolver {
    private final ILocation location;
    private final IToken<?> id;

    public DeliverymenRequestResolver(ILocation location, IToken<?> id) { this.location = location; this.id = id; }

    public ILocation getLocation() { return location; }
    public IToken<?> getId() { return id; }

    private JobDeliveryman courier(IRequestManager manager) {
        if (!(manager.getColony().getServerBuildingManager().getBuilding(location.getInDimensionLocation()) instanceof IWareHouse w)) return null;
        var couriers = w.getModule(BuildingModules.WAREHOUSE_COURIERS);
        if (couriers == null) return null;
        JobDeliveryman best = null;
        for (ICitizenData c : couriers.getAssignedCitizen())
            if (c.getJob() instanceof JobDeliveryman job && (best == null || job.getTaskQueue().size() < best.getTaskQueue().size())) best = job;
        return best;
    }

    public boolean canResolveRequest(IRequestManager manager, IRequest<?> request) {
        return (request.getRequest() instanceof Delivery || request.getRequest() instanceof Pickup) && courier(manager) != null;
    }

    public List<IToken<?>> attemptResolveRequest(IRequestManager manager, IRequest<?> request) { return List.of(); }

    public void resolveRequest(IRequestManager manager, IRequest<?> request) {
        JobDeliveryman courier = courier(manager);
        if (courier != null) courier.addRequest(request.getId());
    }
}
