// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.workorders.AbstractWorkOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.ListTag;

/**
 * The colony's work orders. The builder's work is done directly: an unclaimed order is claimed by the first builder
 * hut that canBuild it; a claimed order completes COMPLETION_TICKS after it was queued, when its builder canBuild it
 * and (for a builder hut) its hut's inventory holds the blueprint's needed resources, which are then used up.
 */
public class WorkManager {
    public static int COMPLETION_TICKS = 20;
    private final Colony colony;
    private final Map<Integer, IWorkOrder> orders = new LinkedHashMap<>();
    private int nextId = 1;

    public WorkManager(Colony colony) { this.colony = colony; }

    public Map<Integer, IWorkOrder> getWorkOrders() { return Collections.unmodifiableMap(orders); }
    public IWorkOrder getWorkOrder(int id) { return orders.get(id); }

    public void addWorkOrder(IWorkOrder order) {
        order.setID(nextId++);
        orders.put(order.getID(), order);
        colony.markDirty();
    }

    public void removeWorkOrder(int id) { if (orders.remove(id) != null) colony.markDirty(); }

    public void tick() {
        for (IWorkOrder order : List.copyOf(orders.values())) {
            AbstractWorkOrder o = (AbstractWorkOrder) order;
            if (o.created < 0) o.created = colony.getTicks();
            if (!o.isClaimed()) {
                for (IBuilding b : colony.getServerBuildingManager().getBuildings().values())
                    if (b instanceof BuildingBuilder && order.canBuild(b)) { order.setClaimedBy(b.getPosition()); colony.markDirty(); break; }
                continue;
            }
            IBuilding builder = colony.getServerBuildingManager().getBuilding(order.getClaimedBy());
            if (builder == null) { order.setClaimedBy(null); continue; }
            // A builder works on its first claimed order: it needs the blueprint's items in its hut to finish it.
            AbstractBuildingStructureBuilder sb = builder instanceof AbstractBuildingStructureBuilder b ? b : null;
            if (sb != null && sb.getWorkOrder() != order) continue;
            if (sb != null) sb.startWorkOrder(o);
            // Completion is only a tick delay in this stub, unlike MineColonies, where the builder
            // places the structure block by block.
            if (colony.getTicks() - o.created >= COMPLETION_TICKS && order.canBuild(builder) && (sb == null || sb.takeNeededResources())) {
                order.onCompleted(colony);
                removeWorkOrder(order.getID());
                return;
            }
            if (sb != null) sb.requestNeededResources();
        }
    }

    public ListTag write() {
        ListTag list = new ListTag();
        for (IWorkOrder o : orders.values()) list.add(((AbstractWorkOrder) o).write());
        return list;
    }

    public void read(ListTag list) {
        orders.clear();
        for (int i = 0; i < list.size(); i++) {
            AbstractWorkOrder o = AbstractWorkOrder.read(list.getCompound(i));
            orders.put(o.getID(), o);
            nextId = Math.max(nextId, o.getID() + 1);
        }
    }
}
