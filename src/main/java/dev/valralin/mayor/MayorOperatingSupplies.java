/*
 * Keeps approved founders supplied with food and tools at their development work buildings. When
 * the owner is online in this level, a ticket exists and the Mayor is available, reconcile walks
 * the roster. For each founder working in a paid colony hut, it first lets the request system
 * settle the Food and Tool requests the hut already covers, then asks MayorSupplyController to
 * deliver the rest under a stable operation UUID. It may also raise a Food request. The first
 * action that makes progress ends the call.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.Food;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.api.util.FoodUtils;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Supplies food and tools for the open requests of approved founders at their work buildings. */
public final class MayorOperatingSupplies {
    private MayorOperatingSupplies() {}

    public static RemoteModels.StepResult reconcile(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var r = data.find(id).orElseThrow();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(r.owner());
        if (owner == null || owner.isRemoved() || owner instanceof FakePlayer
            || owner.serverLevel() != level || !RemoteTickets.snapshot(level).containsKey(id)
            || !MayorService.available(level, id)) return idle();
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
            r.draft().request().colonyId(), level.dimension());
        // Holds the step to report if no founder makes progress; null means nothing was waiting.
        RemoteModels.StepResult waiting = null;
        for (int citizenId : FoundingRoster.citizenIds(data, id)) {
            ICitizenData citizen = colony.getCitizenManager().getCivilian(citizenId);
            if (citizen == null || !citizen.getUUID().equals(data.approvedParty(id).get(citizenId))) continue;
            var building = citizen.getWorkBuilding();
            // Skips founders with no work building, with a building that is not a paid anchor of
            // this development, or whose block entity is not a colony hut.
            if (building == null || RemoteDevelopmentData.get(level).buildings(r.id()).stream()
                .noneMatch(p -> p.anchor().equals(building.getPosition())
                    && FoundingPlacement.isPaidAnchor(level, p))
                || !(level.getBlockEntity(building.getPosition())
                    instanceof TileEntityColonyBuilding hut)) continue;
            // Let the request system re-evaluate this building's Food and Tool requests
            // that the hut inventory already covers.
            colony.getRequestManager().onColonyUpdate(open ->
                open.getRequester().getLocation().getInDimensionLocation()
                    .equals(building.getPosition())
                    && (open.getRequest() instanceof Food || open.getRequest() instanceof Tool)
                    && count(hut.getInventory(), (IDeliverable) open.getRequest())
                        >= ((IDeliverable) open.getRequest()).getMinimumCount());
            @SuppressWarnings("deprecation")
            var openRequests = new ArrayList<>(building.getOpenRequests(citizenId));
            // Sorting by the request id string fixes the order in which requests are served from
            // one call to the next.
            openRequests.sort(Comparator.comparing(q -> q.getId().getIdentifier().toString()));
            for (IRequest<?> request : openRequests) {
                if (!(request.getRequest() instanceof Food) && !(request.getRequest() instanceof Tool))
                    continue;
                IDeliverable need = (IDeliverable) request.getRequest();
                // A request already covered by the hut and citizen inventories together needs no
                // delivery.
                if (count(hut.getInventory(), need) + count(citizen.getInventory(), need)
                    >= need.getCount()) continue;
                // A name-based UUID built from the development id, the citizen UUID and the
                // request id, so every call for the same request reaches the same reservation
                // entry.
                UUID operation = UUID.nameUUIDFromBytes((id + ":operating:"
                    + citizen.getUUID() + ":" + request.getId().getIdentifier())
                    .getBytes(StandardCharsets.UTF_8));
                MayorReservations.Entry reserved = MayorReservations.get(level).entries().get(operation);
                // An existing reservation fixes the item. Otherwise the first budget allowance
                // that matches the need is chosen, ordered by serialized stack text so the choice
                // does not depend on map order.
                Optional<RemoteModels.ItemKey> item = reserved == null ? r.draft().request().budget()
                    .allowances().keySet().stream().filter(k -> need.matches(k.stack()))
                    .sorted(Comparator.comparing(k -> k.stack().save(level.registryAccess()).toString()))
                    .findFirst() : reserved.cost().keySet().stream().findFirst();
                // No approved item matches, so the founder is recorded as blocked and the
                // remaining requests are still tried.
                if (item.isEmpty()) {
                    waiting = blocked("No approved food or suitable tool for " + citizen.getName());
                    continue;
                }
                // Ships the shortfall, capped at 64. For example, a need of 10 with 3 in the hut
                // and 2 on the citizen gives 5.
                int amount = Math.min(64,
                    need.getCount() - count(hut.getInventory(), need)
                        - count(citizen.getInventory(), need));
                // A reserved operation reuses its recorded cost instead of the freshly computed
                // shortfall.
                if (reserved != null) amount = reserved.cost().get(item.orElseThrow()).intValue();
                RemoteModels.StepResult result = MayorSupplyController.ensure(level, id, operation,
                    building.getPosition(), item.orElseThrow().stack(), amount);
                // The first delivery that makes progress ends the call, so at most one supply
                // action runs per reconcile.
                if (result.progressed()) return result;
                // A result with blockers replaces any earlier waiting step; a result without
                // blockers only fills an empty slot.
                if (waiting == null || !result.blockers().isEmpty()) waiting = result;
            }
            // Totals the items the citizen may eat, as judged by FoodUtils.canEat with its home
            // and work building, across the hut and citizen inventories.
            int food = 0;
            for (IItemHandlerModifiable inventory : List.of(hut.getInventory(), citizen.getInventory())) {
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    if (!stack.isEmpty()
                        && FoodUtils.canEat(stack, citizen.getHomeBuilding(), building)) {
                        food += stack.getCount();
                    }
                }
            }
            // Completed food requests also count as pending, so a delivered meal
            // that has not been picked up yet is not requested again.
            boolean foodPending = openRequests.stream()
                .anyMatch(request -> request.getRequest() instanceof Food)
                || building.getCompletedRequestsOfCitizenOrBuilding(citizen).stream()
                    .anyMatch(request -> request.getRequest() instanceof Food);
            // With fewer than 2 edible items and no open or completed food request, one Food(8, 0)
            // request is raised, a checkpoint is saved and the call ends. A single edible item,
            // for example, triggers it.
            if (food < 2 && !foodPending) {
                citizen.createRequestAsync(new Food(8, 0));
                NativeFoundingCheckpoint.save(level, colony);
                return new RemoteModels.StepResult("Food requested for local worker", List.of(), true);
            }
        }
        return waiting == null ? idle() : waiting;
    }

    /**
     * Sums the counts of every non-empty stack the deliverable matches; an empty handler gives 0.
     */
    private static int count(IItemHandler inventory, IDeliverable need) {
        int n = 0;
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack s = inventory.getStackInSlot(i);
            if (!s.isEmpty() && need.matches(s)) n += s.getCount();
        }
        return n;
    }

    private static RemoteModels.StepResult idle() {
        return new RemoteModels.StepResult("Food and tools reviewed", List.of(), false);
    }

    /**
     * Unlike idle, carries the message as a blocker, which lets it replace earlier waiting steps.
     */
    private static RemoteModels.StepResult blocked(String message) {
        return new RemoteModels.StepResult("Waiting for food or tools", List.of(message), false);
    }
}
