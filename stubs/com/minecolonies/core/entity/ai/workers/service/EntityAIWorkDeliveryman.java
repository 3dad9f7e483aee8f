// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.service;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.states.IAIState;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.TickingTransition;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingDeliveryman;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIInteract;
import com.minecolonies.core.tileentities.TileEntityRack;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * The courier's work: decide takes the current task; prepareDelivery picks the delivery's items up at its start;
 * deliver puts them into the target hut; dump empties the inventory into the warehouse (the courier keeps his food). Walking is instant.
 */
public class EntityAIWorkDeliveryman extends AbstractEntityAIInteract<JobDeliveryman, BuildingDeliveryman> {
    public EntityAIWorkDeliveryman(JobDeliveryman job) {
        super(job);
        registerTarget(new TickingTransition<>(AIWorkerState.IDLE, this::checkIfExecute, this::decide, 20));
        registerTarget(new TickingTransition<>(AIWorkerState.START_WORKING, () -> true, this::decide, 20));
        registerTarget(new TickingTransition<>(AIWorkerState.DECIDE, () -> true, this::decide, 20));
        registerTarget(new TickingTransition<>(AIWorkerState.PREPARE_DELIVERY, () -> true, this::prepareDelivery, 20));
        registerTarget(new TickingTransition<>(AIWorkerState.DELIVERY, () -> true, this::deliver, 20));
        registerTarget(new TickingTransition<>(AIWorkerState.PICKUP, () -> true, this::pickup, 20));
        registerTarget(new TickingTransition<>(AIWorkerState.DUMPING, () -> true, this::dump, 20));
    }

    @Override public Class<BuildingDeliveryman> getExpectedBuildingClass() { return BuildingDeliveryman.class; }

    public boolean checkIfExecute() { return job.findWareHouse() != null; }

    private IBuilding at(IRequest<? extends Delivery> task, boolean start) {
        var location = start ? task.getRequest().getStart() : task.getRequest().getTarget();
        return job.getColony().getServerBuildingManager().getBuilding(location.getInDimensionLocation());
    }

    public IAIState decide() {
        if (carriesCargo() && job.getTaskQueue().isEmpty()) return AIWorkerState.DUMPING;
        IRequest<? extends Delivery> task = job.getCurrentTask();
        return task == null ? AIWorkerState.IDLE : AIWorkerState.PREPARE_DELIVERY;
    }

    public IAIState prepareDelivery() {
        IRequest<? extends Delivery> task = job.getCurrentTask();
        if (task == null) return AIWorkerState.DECIDE;
        IBuilding source = at(task, true);
        if (source == null || source.getTileEntity() == null || !gatherIfInTileEntity(source.getTileEntity(), task.getRequest().getStack())) return AIWorkerState.DECIDE;
        job.markOngoing(task.getId());
        return AIWorkerState.DELIVERY;
    }

    public IAIState deliver() {
        IRequest<? extends Delivery> task = job.getCurrentTask();
        if (task == null) return AIWorkerState.DECIDE;
        IBuilding target = at(task, false);
        if (target == null || target.getTileEntity() == null) return AIWorkerState.DUMPING;
        var inventory = job.getCitizen().getInventory();
        for (int i = 0; i < inventory.getSlots(); i++)
            if (!kept(inventory.getStackInSlot(i)) || ItemStack.isSameItemSameComponents(inventory.getStackInSlot(i), task.getRequest().getStack()))
                inventory.setStackInSlot(i, ItemHandlerHelper.insertItem(target.getTileEntity().getInventory(), inventory.getStackInSlot(i), false));
        job.finishRequest(task.getId());
        return AIWorkerState.DECIDE;
    }

    public IAIState pickup() {
        IRequest<? extends Delivery> task = job.getCurrentTask();
        return task == null || !pickupFromBuilding(at(task, true)) ? AIWorkerState.DECIDE : AIWorkerState.DUMPING;
    }

    public IAIState dump() {
        var warehouse = job.findWareHouse();
        if (warehouse == null || warehouse.getTileEntity() == null) return AIWorkerState.IDLE;
        var inventory = job.getCitizen().getInventory();
        for (int i = 0; i < inventory.getSlots(); i++)
            if (!kept(inventory.getStackInSlot(i)))
                inventory.setStackInSlot(i, ItemHandlerHelper.insertItem(warehouse.getTileEntity().getInventory(), inventory.getStackInSlot(i), false));
        return AIWorkerState.DECIDE;
    }

    /** The courier keeps the food he can eat; everything else he carries is cargo. */
    private static boolean kept(ItemStack stack) { return com.minecolonies.api.util.FoodUtils.canEat(stack, null, null); }

    private boolean carriesCargo() {
        var inventory = job.getCitizen().getInventory();
        for (int i = 0; i < inventory.getSlots(); i++) if (!inventory.getStackInSlot(i).isEmpty() && !kept(inventory.getStackInSlot(i))) return true;
        return false;
    }

    /** Takes up to the stack's count of matching items from the tile entity's inventory; true when some were taken. */
    public boolean gatherIfInTileEntity(BlockEntity tile, ItemStack stack) {
        if (!(tile instanceof TileEntityRack rack)) return false;
        int left = stack.getCount();
        for (int i = 0; i < rack.getInventory().getSlots() && left > 0; i++) {
            if (!ItemStack.isSameItemSameComponents(rack.getInventory().getStackInSlot(i), stack)) continue;
            ItemStack taken = rack.getInventory().extractItem(i, left, false);
            left -= taken.getCount();
            ItemHandlerHelper.insertItem(job.getCitizen().getInventory(), taken, false);
        }
        return left < stack.getCount();
    }

    /** Takes everything from the building's hut inventory. */
    public boolean pickupFromBuilding(IBuilding source) {
        if (source == null || source.getTileEntity() == null) return false;
        var from = source.getTileEntity().getInventory();
        boolean any = false;
        for (int i = 0; i < from.getSlots(); i++) {
            ItemStack taken = from.extractItem(i, 64, false);
            if (taken.isEmpty()) continue;
            any = true;
            from.insertItem(i, ItemHandlerHelper.insertItem(job.getCitizen().getInventory(), taken, false), false);
        }
        return any;
    }
}
