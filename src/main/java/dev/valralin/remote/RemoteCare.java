/*
 * Supplies sick and hungry citizens of a remote settlement from that settlement's own stores, and
 * raises medicine requests when the stores run dry. recover and food run for one citizen and
 * return the next sickness or eating AI state, or null when the citizen has no settlement. tick
 * runs for one development and, for each approved party member lacking a cure, opens a request or
 * asks the mayor supply controller to stock the store. All three first check active. Item
 * transfers go through a SupplyInventoryBatch, which is validated against the resolved warehouse
 * view before apply, after which the touched block entities are marked changed.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.util.FoodUtils;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.datalistener.DiseasesListener;
import com.minecolonies.core.datalistener.model.Disease;
import com.minecolonies.core.entity.ai.minimal.EntityAIEatTask;
import com.minecolonies.core.entity.ai.minimal.EntityAISickTask;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.mayor.MayorLogistics;
import dev.valralin.mayor.MayorOperatingSupplies;
import dev.valralin.mayor.MayorService;
import dev.valralin.mayor.MayorSupplyController;
import dev.valralin.supply.SupplyInventoryBatch;
import dev.valralin.supply.WarehouseInventory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

/** Medicine and food supply for citizens of remote settlements, drawn from local stores. */
public final class RemoteCare {
    private RemoteCare() {}

    /**
     * Collects every cure item named by any loaded disease, each with quantity 8. Merging with
     * Math::max keeps 8 when two diseases share a cure, so duplicates never add up. More than 32
     * distinct types throws instead of returning, and the returned map is unmodifiable.
     */
    public static Map<RemoteModels.ItemKey, Integer> starterMedicines() {
        var result = new HashMap<RemoteModels.ItemKey, Integer>();
        for (var disease : DiseasesListener.getDiseases()) {
            for (var cure : disease.cureItems()) {
                result.merge(new RemoteModels.ItemKey(cure.getItemStack()), 8, Math::max);
            }
        }
        if (result.size() > 32) {
            throw new IllegalArgumentException("Too many starter medicine types; review disease configuration");
        }
        return Map.copyOf(result);
    }

    /**
     * A development is served only while it is staging, building or operating, and only if all of
     * these hold: its owner is online, not removed and in this same level; the colony found by id
     * in this dimension is still owned by that player; and this level's ticket snapshot has an
     * entry for the development id.
     */
    private static boolean active(ServerLevel level, RemoteModels.Development r) {
        var owner = level.getServer().getPlayerList().getPlayer(r.owner());
        var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
        return Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING, RemoteModels.Phase.OPERATING).contains(r.phase())
                && owner != null && !owner.isRemoved() && owner.serverLevel() == level
                && colony != null && r.owner().equals(colony.getPermissions().getOwner())
                && RemoteTickets.snapshot(level).containsKey(r.id());
    }

    /**
     * Prefers the development's warehouse. Without one, it falls back to the first recorded
     * placement with role builder that passes isPaidAnchor and whose anchor holds a colony
     * building block entity. The result is empty when neither exists.
     */
    private static Optional<TileEntityColonyBuilding> store(ServerLevel level, RemoteModels.Development r) {
        var warehouse = MayorLogistics.warehouse(level, r.id());
        if (warehouse.isPresent()) {
            return Optional.of(warehouse.orElseThrow().getTileEntity());
        }
        return RemoteDevelopmentData.get(level).buildings(r.id()).stream()
                .filter(p -> p.role().equals("builder") && FoundingPlacement.isPaidAnchor(level, p))
                .map(p -> level.getBlockEntity(p.anchor()))
                .filter(TileEntityColonyBuilding.class::isInstance)
                .map(TileEntityColonyBuilding.class::cast)
                .findFirst();
    }

    /**
     * Scans the slots in order and stops at the first stack the cure predicate accepts.
     */
    private static boolean has(IItemHandler inventory, ItemStorage cure) {
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (Disease.hasCureItem(cure).test(inventory.getStackInSlot(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no settlement or no disease, and WANDER when the development is
     * inactive or no store can fill a missing cure. Returns APPLY_CURE once every cure is carried,
     * and SEARCH_HOSPITAL while walking to a store or when a cure is still missing after a
     * transfer.
     */
    public static EntityAISickTask.DiseaseState recover(EntityCitizen entity) {
        var citizen = entity.getCitizenData();
        var settlement = RemoteWorkerLocality.settlement(citizen);
        var disease = citizen.getCitizenDiseaseHandler().getDisease();
        if (settlement.isEmpty() || disease == null) {
            return null;
        }
        var r = settlement.orElseThrow();
        var level = (ServerLevel) entity.level();
        if (!active(level, r)) {
            return EntityAISickTask.DiseaseState.WANDER;
        }
        // When every cure is already carried, completed deliveries of these cures at each local
        // store are accepted first; then movement stops and the cure is applied.
        if (disease.cureItems().stream().allMatch(c -> has(citizen.getInventory(), c))) {
            for (var local : stores(level, r, citizen)) {
                acceptCollectedCures(citizen, local, disease);
            }
            entity.getNavigation().stop();
            return EntityAISickTask.DiseaseState.APPLY_CURE;
        }
        // Stores are tried in the order stores returns them: the work building first, then the
        // warehouse or builder hut. A store whose inventory cannot be resolved is skipped.
        for (var hut : stores(level, r, citizen)) {
            WarehouseInventory.View view;
            try {
                view = WarehouseInventory.resolve(level, hut);
            } catch (WarehouseInventory.Unavailable ignored) {
                continue;
            }
            // A store is used only if it holds at least one cure that the citizen still lacks;
            // otherwise the next store is tried.
            if (disease.cureItems().stream().noneMatch(c -> !has(citizen.getInventory(), c) && has(view.inventory(), c))) {
                continue;
            }
            // The transfer requires the citizen to be within 4 blocks of the hut position.
            // Otherwise the citizen paths there and SEARCH_HOSPITAL lets a later call retry.
            if (!entity.blockPosition().closerThan(hut.getBlockPos(), 4.0)) {
                EntityNavigationUtils.walkToBuilding(entity, hut.getBuilding());
                return EntityAISickTask.DiseaseState.SEARCH_HOSPITAL;
            }
            // Both inventories are keyed in the batch, by development id and by citizen UUID. The
            // changes are committed only by apply below, so any early return skips that commit.
            var batch = new SupplyInventoryBatch(Map.of(r.id(), view.inventory(), citizen.getUUID(), citizen.getInventory()));
            for (var cure : disease.cureItems()) {
                if (!has(citizen.getInventory(), cure)) {
                    // The stack in the first slot accepted by the cure predicate serves as the
                    // template for extracting one unit.
                    var item = ItemStack.EMPTY;
                    for (int slot = 0; slot < view.inventory().getSlots(); slot++) {
                        if (Disease.hasCureItem(cure).test(view.inventory().getStackInSlot(slot))) {
                            item = view.inventory().getStackInSlot(slot);
                            break;
                        }
                    }
                    if (!item.isEmpty()) {
                        var medicine = batch.extract(r.id(), item, 1);
                        // An empty extraction, or any remainder left after inserting into the
                        // citizen's inventory (for example because it is full), returns WANDER
                        // before apply is reached.
                        if (medicine.isEmpty() || !batch.insert(citizen.getUUID(), medicine).isEmpty()) {
                            return EntityAISickTask.DiseaseState.WANDER;
                        }
                    }
                }
            }
            // The view is validated against the level before apply. Afterwards its block entities
            // are marked changed so the altered contents are saved, and the citizen data is marked
            // dirty.
            view.validate(level);
            batch.apply();
            view.entities().forEach(BlockEntity::setChanged);
            citizen.markDirty(0);
            // Only this hut's completed requests are accepted. If this store lacked one of the
            // cures, SEARCH_HOSPITAL makes a later call look again.
            acceptCollectedCures(citizen, hut, disease);
            entity.getNavigation().stop();
            return disease.cureItems().stream().allMatch(c -> has(citizen.getInventory(), c))
                    ? EntityAISickTask.DiseaseState.APPLY_CURE
                    : EntityAISickTask.DiseaseState.SEARCH_HOSPITAL;
        }
        return EntityAISickTask.DiseaseState.WANDER;
    }

    /**
     * Marks as accepted each completed StackList request of this citizen at the hut's building
     * that matches a cure of this disease the citizen now carries. The loop runs over a copy,
     * which keeps the iteration independent of changes made by markRequestAsAccepted.
     */
    private static void acceptCollectedCures(ICitizenData citizen,
                                             TileEntityColonyBuilding hut,
                                             Disease disease) {
        var building = hut.getBuilding();
        for (var request : new ArrayList<>(building.getCompletedRequestsOfCitizenOrBuilding(citizen))) {
            if (request.getRequest() instanceof StackList delivery
                    && disease.cureItems().stream().anyMatch(c -> delivery.matches(c.getItemStack()) && has(citizen.getInventory(), c))) {
                building.markRequestAsAccepted(citizen, request.getId());
            }
        }
    }

    /**
     * Builds an ordered list of candidate stores without duplicates. The work building comes
     * first, but only if it is a paid recorded placement of this development and holds a colony
     * building; the result of store follows. The LinkedHashSet drops the second entry when the
     * work building is that same hut, so a builder working at the fallback hut yields one element.
     */
    private static List<TileEntityColonyBuilding> stores(ServerLevel level, RemoteModels.Development r,
                                                        ICitizenData citizen) {
        var result = new LinkedHashSet<TileEntityColonyBuilding>();
        var work = citizen.getWorkBuilding();
        if (work != null && RemoteDevelopmentData.get(level).buildings(r.id()).stream()
                .anyMatch(p -> p.anchor().equals(work.getPosition()) && FoundingPlacement.isPaidAnchor(level, p))
                && level.getBlockEntity(work.getPosition()) instanceof TileEntityColonyBuilding hut) {
            result.add(hut);
        }
        store(level, r).ifPresent(result::add);
        return List.copyOf(result);
    }

    /**
     * Returns null without a settlement, and CHECK_FOR_FOOD when the development is inactive or no
     * store helps. Returns EAT when the citizen already carries food or has just received some,
     * and SEARCH_RESTAURANT while walking to a store.
     */
    public static EntityAIEatTask.EatingState food(EntityCitizen entity) {
        var citizen = entity.getCitizenData();
        var settlement = RemoteWorkerLocality.settlement(citizen);
        if (settlement.isEmpty()) {
            return null;
        }
        var r = settlement.orElseThrow();
        var level = (ServerLevel) entity.level();
        var waiting = EntityAIEatTask.EatingState.CHECK_FOR_FOOD;
        if (!active(level, r)) {
            return waiting;
        }
        // A non-negative slot index means the citizen's own inventory already holds suitable food.
        if (FoodUtils.getBestFoodForCitizen(citizen.getInventory(), citizen, null) >= 0) {
            return EntityAIEatTask.EatingState.EAT;
        }
        for (var hut : stores(level, r, citizen)) {
            WarehouseInventory.View view;
            try {
                view = WarehouseInventory.resolve(level, hut);
            } catch (WarehouseInventory.Unavailable ignored) {
                continue;
            }
            // This branch covers a delivery worker below saturation 10 whose store is a warehouse,
            // when the building check found nothing. Such a worker may eat straight from the first
            // warehouse slot that canEat accepts for the citizen's home building.
            var selected = FoodUtils.checkForFoodInBuilding(citizen, null, hut.getBuilding());
            if (selected == null && citizen.getSaturation() < 10.0 && citizen.getJob() instanceof JobDeliveryman
                    && hut.getBuilding() instanceof BuildingWareHouse) {
                int food = -1;
                for (int i = 0; i < view.inventory().getSlots(); i++) {
                    if (FoodUtils.canEat(view.inventory().getStackInSlot(i), citizen.getHomeBuilding(), null)) {
                        food = i;
                        break;
                    }
                }
                if (food >= 0) {
                    if (!entity.blockPosition().closerThan(hut.getBlockPos(), 4.0)) {
                        EntityNavigationUtils.walkToBuilding(entity, hut.getBuilding());
                        return EntityAIEatTask.EatingState.SEARCH_RESTAURANT;
                    }
                    // This batch covers only the warehouse. The portion leaves the store and is
                    // eaten on the spot without entering the citizen's inventory, and the returned
                    // state stays CHECK_FOR_FOOD.
                    var meal = new SupplyInventoryBatch(Map.of(r.id(), view.inventory()));
                    var portion = meal.extract(r.id(), view.inventory().getStackInSlot(food), 1);
                    if (portion.isEmpty()) {
                        return waiting;
                    }
                    view.validate(level);
                    meal.apply();
                    view.entities().forEach(BlockEntity::setChanged);
                    var eaten = portion.getItem();
                    // The item is read before consumeFood because consuming may shrink the portion
                    // to empty.
                    ItemStackUtils.consumeFood(portion, entity, null);
                    citizen.getCitizenFoodHandler().addLastEaten(eaten);
                    entity.getNavigation().stop();
                    return waiting;
                }
            }
            if (selected == null) {
                continue;
            }
            // Otherwise, the stack chosen by checkForFoodInBuilding is located by same item and
            // components. If this view has no such slot, the next store is tried.
            int slot = -1;
            for (int i = 0; i < view.inventory().getSlots(); i++) {
                if (ItemStack.isSameItemSameComponents(view.inventory().getStackInSlot(i), selected.getItemStack())) {
                    slot = i;
                    break;
                }
            }
            if (slot >= 0) {
                if (!entity.blockPosition().closerThan(hut.getBlockPos(), 4.0)) {
                    EntityNavigationUtils.walkToBuilding(entity, hut.getBuilding());
                    return EntityAIEatTask.EatingState.SEARCH_RESTAURANT;
                }
                // This mirrors the cure transfer: one unit moves into the citizen's inventory, any
                // failure returns CHECK_FOR_FOOD before apply, and success returns EAT.
                var batch = new SupplyInventoryBatch(Map.of(r.id(), view.inventory(), citizen.getUUID(), citizen.getInventory()));
                var item = batch.extract(r.id(), view.inventory().getStackInSlot(slot), 1);
                if (item.isEmpty() || !batch.insert(citizen.getUUID(), item).isEmpty()) {
                    return waiting;
                }
                view.validate(level);
                batch.apply();
                view.entities().forEach(BlockEntity::setChanged);
                citizen.markDirty(0);
                entity.getNavigation().stop();
                return EntityAIEatTask.EatingState.EAT;
            }
        }
        return waiting;
    }

    /**
     * The development id must exist, because orElseThrow throws otherwise. The tick proceeds only
     * when the development is active, the mayor service is available, and the mayor citizen exists
     * and is not paused.
     */
    public static void tick(ServerLevel level, UUID id) {
        var r = RemoteDevelopmentData.get(level).find(id).orElseThrow();
        if (!active(level, r) || !MayorService.available(level, id)) {
            return;
        }
        // The colony is non-null here because active already required it.
        var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
        var mayor = colony.getCitizenManager().getCivilian(FoundingRoster.mayorId(RemoteDevelopmentData.get(level), id));
        if (mayor == null || mayor.isPaused()) {
            return;
        }
        MayorOperatingSupplies.reconcile(level, id);
        var destination = store(level, r);
        if (destination.isEmpty()) {
            return;
        }
        var hut = destination.orElseThrow();
        // Only rostered citizens whose UUID equals the approved party entry for their citizen id
        // are served.
        for (int citizenId : FoundingRoster.citizenIds(RemoteDevelopmentData.get(level), id)) {
            var citizen = colony.getCitizenManager().getCivilian(citizenId);
            if (citizen == null || !citizen.getUUID().equals(RemoteDevelopmentData.get(level).approvedParty(id).get(citizenId))) {
                continue;
            }
            var disease = citizen.getCitizenDiseaseHandler().getDisease();
            if (disease == null) {
                continue;
            }
            // For each missing cure, a newly created request, or a supply step that made progress,
            // ends the whole tick, so at most one such action happens per call.
            for (var cure : disease.cureItems()) {
                if (has(citizen.getInventory(), cure)) {
                    continue;
                }
                WarehouseInventory.View view;
                try {
                    // Failing to resolve the store aborts the whole tick, whereas recover and food
                    // skip to the next store.
                    view = WarehouseInventory.resolve(level, hut);
                } catch (WarehouseInventory.Unavailable ignored) {
                    return;
                }
                // A cure already held by the store or by any local store needs no request, because
                // recover can fetch it.
                if (has(view.inventory(), cure) || stores(level, r, citizen).stream().anyMatch(local -> has(local.getInventory(), cure))) {
                    continue;
                }
                // Requests are filed at the citizen's work building, or at the store's building
                // when the citizen has none.
                var building = citizen.getWorkBuilding();
                if (building == null) {
                    building = hut.getBuilding();
                }
                // Both open and completed requests count, so a cure that was delivered but not yet
                // accepted does not trigger a second request.
                var requests = new ArrayList<>(building.getOpenRequests(citizenId));
                requests.addAll(building.getCompletedRequestsOfCitizenOrBuilding(citizen));
                var request = requests.stream().filter(q -> q.getRequest() instanceof IDeliverable d
                        && d.matches(cure.getItemStack())).findFirst();
                if (request.isEmpty()) {
                    // Files a request for one stack of the cure, labelled with the disease name;
                    // the final flag is true only when the citizen has both a work building and a
                    // job. The colony is then checkpointed and the tick ends.
                    building.createRequest(citizen, new StackList(
                            List.of(cure.getItemStack()), "Medicine for " + disease.name().getString(), 1),
                            citizen.getWorkBuilding() != null && citizen.getJob() != null);
                    NativeFoundingCheckpoint.save(level, colony);
                    return;
                }
                // The operation id is a name-based UUID built from the development id, citizen
                // UUID and request id. Repeated ticks for the same request therefore pass the same
                // operation to ensure, which asks for 8 of the cure at the store.
                var operation = UUID.nameUUIDFromBytes((id + ":care:" + citizen.getUUID() + ":"
                        + request.orElseThrow().getId().getIdentifier()).getBytes(StandardCharsets.UTF_8));
                var result = MayorSupplyController.ensure(level, id, operation, hut.getBlockPos(), cure.getItemStack(), 8);
                // Without progress, the loop moves on to the next cure or citizen.
                if (result.progressed()) {
                    return;
                }
            }
        }
    }
}
