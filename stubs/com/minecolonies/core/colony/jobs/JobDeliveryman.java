// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.colony.requestsystem.data.IRequestSystemDeliveryManJobDataStore;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.CourierAssignmentModule;
import com.minecolonies.core.colony.buildings.modules.WarehouseRequestQueueModule;
import com.minecolonies.core.entity.ai.workers.service.EntityAIWorkDeliveryman;
import java.util.ArrayList;
import java.util.List;

/** The courier: its task queue, and the warehouse whose request queue it takes tasks from. */
public class JobDeliveryman extends AbstractJob<EntityAIWorkDeliveryman, JobDeliveryman> {
    private final IRequestSystemDeliveryManJobDataStore dataStore = new IRequestSystemDeliveryManJobDataStore.Simple();

    public JobDeliveryman(ICitizenData citizen) { super(citizen); }
    @Override public EntityAIWorkDeliveryman generateAI() { return new EntityAIWorkDeliveryman(this); }

    private IRequestSystemDeliveryManJobDataStore getDataStore() { return dataStore; }

    public List<IToken<?>> getTaskQueue() { return List.copyOf(getDataStore().getQueue()); }

    /** The warehouse this courier is assigned to, or null. */
    public IWareHouse findWareHouse() {
        for (IWareHouse w : getColony().getServerBuildingManager().getWareHouses()) {
            CourierAssignmentModule couriers = w.getModule(BuildingModules.WAREHOUSE_COURIERS);
            if (couriers != null && couriers.hasAssignedCitizen(getCitizen())) return w;
        }
        return null;
    }

    /** The current task: the head of the queue, else the first request taken from the warehouse's request queue. */
    @SuppressWarnings("unchecked")
    public IRequest<? extends Delivery> getCurrentTask() {
        var queue = getDataStore().getQueue();
        if (queue.isEmpty()) {
            IBuilding warehouse = findWareHouse();
            if (warehouse == null) return null;
            WarehouseRequestQueueModule module = warehouse.getModule(BuildingModules.WAREHOUSE_REQUEST_QUEUE);
            List<IToken<?>> list = module.getMutableRequestList();
            if (list.isEmpty()) return null;
            IToken<?> first = list.getFirst();
            list.removeAll(List.of(first));
            queue.add(first);
        }
        IRequest<?> request = getColony().getRequestManager().getRequestForToken(queue.getFirst());
        return request != null && request.getRequest() instanceof Delivery ? (IRequest<? extends Delivery>) request : null;
    }

    public void addRequest(IToken<?> token) { getDataStore().getQueue().add(token); }
    public void markOngoing(IToken<?> token) { getDataStore().getOngoingDeliveries().add(token); }

    public void finishRequest(IToken<?> token) {
        getDataStore().getQueue().remove(token);
        getDataStore().getOngoingDeliveries().remove(token);
    }

    /** The queued deliveries going where this one goes. */
    @SuppressWarnings("unchecked")
    public List<IRequest<? extends Delivery>> getTaskListWithSameDestination(IRequest<? extends Delivery> request) {
        List<IRequest<? extends Delivery>> result = new ArrayList<>();
        for (IToken<?> token : getDataStore().getQueue()) {
            IRequest<?> other = getColony().getRequestManager().getRequestForToken(token);
            if (other != null && other != request && other.getRequest() instanceof Delivery d
                && d.getTarget().getInDimensionLocation().equals(request.getRequest().getTarget().getInDimensionLocation()))
                result.add((IRequest<? extends Delivery>) other);
        }
        return result;
    }
}
