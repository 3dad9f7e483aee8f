// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.jobs.AbstractJob;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractEntityAIBasic<J extends AbstractJob<?, J>, B extends AbstractBuilding> extends AbstractAISkeleton<J> {
    protected final B building;

    @SuppressWarnings("unchecked")
    protected AbstractEntityAIBasic(J job) {
        super(job);
        building = (B) job.getCitizen().getWorkBuilding();
    }

    public abstract Class<B> getExpectedBuildingClass();

    /** True when the worker holds count of the stack; otherwise makes sure a request for it is open and answers false. */
    public boolean checkIfRequestForItemExistOrCreate(ItemStack stack, int count, int minCount) {
        ICitizenData citizen = job.getCitizen();
        int held = 0;
        for (int i = 0; i < citizen.getInventory().getSlots(); i++)
            if (ItemStack.isSameItemSameComponents(citizen.getInventory().getStackInSlot(i), stack)) held += citizen.getInventory().getStackInSlot(i).getCount();
        if (held >= minCount) return true;
        boolean open = building.getOpenRequests(citizen.getId()).stream()
            .anyMatch(r -> r.getRequest() instanceof StackList l && l.matches(stack));
        if (!open) building.createRequest(citizen, new StackList(List.of(stack.copyWithCount(1)), stack.getHoverName().getString(), count), false);
        return false;
    }

    /** The AI of a job whose work the stand-in does not model: it stays IDLE. */
    public static final class Idle extends AbstractEntityAIBasic<ModJobs.JobGeneric, AbstractBuilding> {
        public Idle(ModJobs.JobGeneric job) { super(job); }
        @Override public Class<AbstractBuilding> getExpectedBuildingClass() { return AbstractBuilding.class; }
    }
}
