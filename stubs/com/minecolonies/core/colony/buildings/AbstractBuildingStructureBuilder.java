// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.BlockPlacementResult;
import com.ldtteam.structurize.placement.StructurePhasePlacementResult;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.api.util.LoadOnlyStructureHandler;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.colony.managers.RequestManager;
import com.minecolonies.core.colony.requestsystem.resolvers.WarehouseRequestResolver;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** A hut whose worker builds structures (builder, miner): its current work order and the resources it needs. */
public abstract class AbstractBuildingStructureBuilder extends AbstractBuilding {
    private final Map<String, BuildingBuilderResource> neededResources = new LinkedHashMap<>();
    private int totalStages;
    /** Id of the work order the needed resources were listed for (0: none). */
    private int neededFor;
    /** Courier deliveries asked of a warehouse for the needed resources, by item. */
    private final Map<String, IToken<?>> deliveries = new HashMap<>();

    protected AbstractBuildingStructureBuilder(IColony colony, BlockPos pos) { super(colony, pos); }

    /** The work order claimed by this hut, or null. */
    public IBuilderWorkOrder getWorkOrder() {
        for (var order : getColony().getWorkManager().getWorkOrders().values())
            if (order instanceof IBuilderWorkOrder b && getPosition().equals(order.getClaimedBy())) return b;
        return null;
    }

    public Map<String, BuildingBuilderResource> getNeededResources() { return neededResources; }

    /** Starts a work order: its needed resources are the blueprint's items where the world differs (hut blocks aside). */
    public void startWorkOrder(IBuilderWorkOrder order) {
        if (neededFor == order.getID()) return;
        neededFor = order.getID();
        neededResources.clear();
        Blueprint bp = StructurePacks.getBlueprint(order.getStructurePack(), order.getStructurePath(), getColony().getWorld().registryAccess());
        if (bp == null) return;
        // Requirements are read in a single call with RotationMirror.NONE, so the order's own
        // rotation is not applied, and the walk stops after 10,000 steps. MineColonies' builder
        // gathers them over several ticks using the placement the order was given.
        StructurePlacer placer = new StructurePlacer(new LoadOnlyStructureHandler(getColony().getWorld(), order.getLocation(), bp, RotationMirror.NONE));
        BlockPos cursor = AbstractBlueprintIterator.NULL_POS;
        for (int guard = 0; guard < 10_000; guard++) {
            StructurePhasePlacementResult step = placer.executeStructureStep(getColony().getWorld(), null, cursor, StructurePlacer.Operation.GET_RES_REQUIREMENTS,
                () -> placer.getIterator().increment((info, pos, handler) -> false), true);
            for (ItemStack item : step.getBlockResult().getRequiredItems())
                if (!item.isEmpty() && !(item.getItem() instanceof BlockItem b && b.getBlock() instanceof AbstractBlockHut)) {
                    String key = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
                    BuildingBuilderResource had = neededResources.get(key);
                    neededResources.put(key, new BuildingBuilderResource(item.copyWithCount(1), item.getCount() + (had == null ? 0 : had.getAmount())));
                }
            cursor = step.getIteratorPos();
            if (step.getBlockResult().getResult() == BlockPlacementResult.Result.FINISHED) return;
        }
    }

    /** True when the hut's inventory holds every needed resource: they are then used up and the list cleared. */
    public boolean takeNeededResources() {
        // Everything needed is taken from the hut's inventory at once, and only when all of it is
        // present. MineColonies' builder uses up items block by block as it places them.
        if (neededResources.isEmpty()) return true;
        var inventory = getTileEntity() == null ? null : getTileEntity().getInventory();
        if (inventory == null) return false;
        for (BuildingBuilderResource need : neededResources.values()) if (held(need.getItemStack()) < need.getAmount()) return false;
        for (BuildingBuilderResource need : neededResources.values()) {
            int left = need.getAmount();
            for (int i = 0; i < inventory.getSlots() && left > 0; i++)
                if (ItemStack.isSameItemSameComponents(inventory.getStackInSlot(i), need.getItemStack())) left -= inventory.extractItem(i, left, false).getCount();
        }
        neededResources.clear();
        neededFor = 0;
        getTileEntity().setChanged();
        return true;
    }

    private int held(ItemStack item) {
        int held = 0;
        var inventory = getTileEntity() == null ? null : getTileEntity().getInventory();
        for (int i = 0; inventory != null && i < inventory.getSlots(); i++)
            if (ItemStack.isSameItemSameComponents(inventory.getStackInSlot(i), item)) held += inventory.getStackInSlot(i).getCount();
        return held;
    }

    /** For each needed resource the hut lacks, asks the first warehouse whose resolver can serve it for a courier delivery here. */
    public void requestNeededResources() {
        RequestManager manager = (RequestManager) getColony().getRequestManager();
        deliveries.values().removeIf(token -> { if (queued(token)) return false; manager.remove(token); return true; });
        for (var entry : neededResources.entrySet()) {
            int missing = entry.getValue().getAmount() - held(entry.getValue().getItemStack());
            if (missing <= 0 || deliveries.containsKey(entry.getKey())) continue;
            ItemStack stack = entry.getValue().getItemStack().copyWithCount(missing);
            // This StackList request exists only to test each warehouse's resolver and is removed
            // right after. The delivery is then put straight onto the chosen warehouse's queue,
            // whereas MineColonies leaves assigning such requests to its request system.
            IToken<?> ask = manager.createRequest(this, new StackList(List.of(stack), stack.getHoverName().getString(), missing));
            for (IWareHouse warehouse : getColony().getServerBuildingManager().getWareHouses())
                if (new WarehouseRequestResolver(warehouse.getLocation(), ask).canResolveRequest(manager, manager.getRequestForToken(ask))) {
                    IToken<?> delivery = manager.createRequest(this, new Delivery(warehouse.getLocation(), getLocation(), stack, 0));
                    warehouse.getModule(BuildingModules.WAREHOUSE_REQUEST_QUEUE).addRequest(delivery);
                    deliveries.put(entry.getKey(), delivery);
                    break;
                }
            manager.remove(ask);
        }
    }

    /** A delivery is under way while a warehouse queue or one of its couriers holds it. */
    private boolean queued(IToken<?> token) {
        for (IWareHouse warehouse : getColony().getServerBuildingManager().getWareHouses()) {
            if (warehouse.getModule(BuildingModules.WAREHOUSE_REQUEST_QUEUE).getMutableRequestList().contains(token)) return true;
            for (ICitizenData courier : warehouse.getModule(BuildingModules.WAREHOUSE_COURIERS).getAssignedCitizen())
                if (courier.getJob() instanceof JobDeliveryman job && job.getTaskQueue().contains(token)) return true;
        }
        return false;
    }

    public void setTotalStages(int stages) { totalStages = stages; }
    public int getTotalStages() { return totalStages; }
}
