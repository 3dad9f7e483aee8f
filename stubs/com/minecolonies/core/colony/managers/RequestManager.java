// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Holds the colony's requests. A deliverable request is completed when the stand-in finds its items: re-resolution
 * (onColonyUpdate) takes them from the requester's own hut; resolveFrom moves them from a given inventory.
 */
public class RequestManager implements IRequestManager {
    private final IColony colony;
    private final Map<IToken<?>, Request<?>> requests = new LinkedHashMap<>();

    public RequestManager(IColony colony) { this.colony = colony; }

    public static final class Request<R extends IRequestable> implements IRequest<R> {
        private final IToken<?> id;
        private final R request;
        private final IRequester requester;
        private RequestState state = RequestState.IN_PROGRESS;

        Request(IToken<?> id, R request, IRequester requester) { this.id = id; this.request = request; this.requester = requester; }
        @Override public IToken<?> getId() { return id; }
        @Override public R getRequest() { return request; }
        @Override public IRequester getRequester() { return requester; }
        @Override public RequestState getState() { return state; }
        public void setState(RequestState state) { this.state = state; }
    }

    @Override public IColony getColony() { return colony; }
    @Override public IRequest<?> getRequestForToken(IToken<?> token) { return requests.get(token); }
    public List<IRequest<?>> getRequests() { return new ArrayList<>(requests.values()); }

    @Override
    public <R extends IRequestable> IToken<?> createRequest(IRequester requester, R request) {
        StandardToken token = new StandardToken();
        requests.put(token, new Request<>(token, request, requester));
        colony.markDirty();
        return token;
    }

    public void remove(IToken<?> token) { requests.remove(token); colony.markDirty(); }

    @Override
    public void onColonyUpdate(Predicate<IRequest<?>> shouldTriggerReassign) {
        for (Request<?> r : List.copyOf(requests.values())) {
            if (r.state != IRequest.RequestState.IN_PROGRESS || !shouldTriggerReassign.test(r)) continue;
            var building = colony.getServerBuildingManager().getBuilding(r.requester.getLocation().getInDimensionLocation());
            if (building != null && building.getTileEntity() != null) resolveFrom(r, building.getTileEntity().getInventory(), null);
        }
    }

    /** Completes the request when the inventory holds its items, moving them to the target inventory (if any). */
    public boolean resolveFrom(IRequest<?> request, IItemHandler source, IItemHandler target) {
        if (!(request.getRequest() instanceof IDeliverable need) || request.getState() != IRequest.RequestState.IN_PROGRESS) return false;
        int have = 0;
        for (int i = 0; i < source.getSlots(); i++) if (need.matches(source.getStackInSlot(i))) have += source.getStackInSlot(i).getCount();
        if (have < need.getMinimumCount()) return false;
        if (target != null) {
            int left = Math.min(have, need.getCount());
            for (int i = 0; i < source.getSlots() && left > 0; i++) {
                if (!need.matches(source.getStackInSlot(i))) continue;
                ItemStack taken = source.extractItem(i, left, false);
                left -= taken.getCount();
                ItemStack rest = net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(target, taken, false);
                if (!rest.isEmpty()) source.insertItem(i, rest, false);
            }
        }
        ((Request<?>) request).setState(IRequest.RequestState.COMPLETED);
        colony.markDirty();
        return true;
    }

    /**
     * Requests are not saved in this stub: write gives an empty tag and read ignores its tag, so
     * they are lost on reload, whereas MineColonies' request manager saves them with the colony.
     */
    public CompoundTag write(HolderLookup.Provider provider) { return new CompoundTag(); }
    public void read(CompoundTag tag, HolderLookup.Provider provider) {}
}
