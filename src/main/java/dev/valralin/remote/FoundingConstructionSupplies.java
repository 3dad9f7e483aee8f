/*
 * Works out the paid founding bill and hands those items into colony inventories. bill walks the
 * blueprints of the builder, warehouse and courier plans, adds up their required resources, and
 * adds them to a fixed operating reserve. supply delivers one item to the original builder hut,
 * while finish moves what remains into the warehouse in stacks of at most 64. Both check the
 * owner, the ticket and any pending recovery before calling handoff. handoff journals a begin
 * record, applies the insertion, flushes, journals a finish record, and moves the development to
 * RECOVERY_NEEDED on any runtime failure.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.BlockPlacementResult;
import com.ldtteam.structurize.placement.StructurePhasePlacementResult;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.placement.structure.IStructureHandler;
import com.ldtteam.structurize.storage.StructurePacks;
import com.ldtteam.structurize.util.BlueprintPositionInfo;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.util.LoadOnlyStructureHandler;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.mayor.MayorLogistics;
import dev.valralin.mayor.MayorService;
import dev.valralin.supply.NativeSupplyCheckpoint;
import dev.valralin.supply.WarehouseInventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Subtractive audited handoff of paid founding supplies. */
public final class FoundingConstructionSupplies {
    private FoundingConstructionSupplies() {}

    /**
     * A fixed kit merged with the starter medicines; where both list an item, the larger count
     * wins.
     */
    public static Map<RemoteModels.ItemKey, Integer> operatingReserve() {
        HashMap<RemoteModels.ItemKey, Integer> result = new HashMap<>(java.util.Map.of(
                new RemoteModels.ItemKey(new ItemStack(Items.BREAD)), 64,
                new RemoteModels.ItemKey(new ItemStack(Items.STONE_AXE)), 2,
                new RemoteModels.ItemKey(new ItemStack(Items.STONE_PICKAXE)), 2,
                new RemoteModels.ItemKey(new ItemStack(Items.STONE_SHOVEL)), 2));
        RemoteCare.starterMedicines().forEach((k, v) -> result.merge(k, v, Math::max));
        return java.util.Map.copyOf(result);
    }

    /**
     * True only when the roster flags warehouse-first and the draft contains a plan with the
     * "warehouse" role.
     */
    public static boolean warehouseFirst(RemoteModels.Development record) {
        return FoundingRoster.warehouseFirst(record) && record.draft().buildings().stream()
                .anyMatch(p -> p.role().equals("warehouse"));
    }

    public static RemoteModels.StepResult supply(ServerLevel level, UUID id, BlockPos destination,
            ItemStack item, int amount) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development r = data.find(id).orElseThrow();
        // Delivery needs a STAGING or BUILDING phase, the Mayor, a live ticket and the owner
        // online; if any is missing, nothing moves.
        if (!warehouseFirst(r) || !java.util.Set.of(
                RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING).contains(r.phase())
                || !MayorService.available(level, id)
                || !RemoteTickets.snapshot(level).containsKey(id)
                || level.getServer().getPlayerList().getPlayer(r.owner()) == null)
            return new RemoteModels.StepResult("Founding paused",
                    java.util.List.of("Needs owner, original Mayor and active settlement"), false);
        if (data.bootstrapPending(id)) return new RemoteModels.StepResult(
                "Founding recovery needed", java.util.List.of(
                        "Interrupted construction-kit handoff"), false);
        // Takes the first QUEUED journal entry in the map's iteration order.
        Optional<ConstructionJournal.Entry> active = data.construction(id).values().stream()
                .filter(e -> e.state() == ConstructionJournal.State.QUEUED).findFirst();
        // Items in the operating reserve may always be handed over. Any other item needs the
        // queued entry to target a builder, warehouse or courier plan.
        if (!operatingReserve().containsKey(new RemoteModels.ItemKey(item)) && (active.isEmpty() || r.draft()
                .buildings().stream().noneMatch(p ->
                p.operationId().equals(active.orElseThrow().building())
                        && java.util.Set.of("builder", "warehouse", "courier")
                                .contains(p.role()))))
            return new RemoteModels.StepResult("Waiting for logistics",
                    java.util.List.of("Complete the warehouse and courier hut first"), false);
        RemoteModels.BuildingPlan builder = r.draft().buildings().stream()
                .filter(p -> p.role().equals("builder")).findFirst().orElseThrow();
        // The destination must be the builder plan's own anchor, the anchor must pass the paid
        // check, and a colony building entity must be standing there.
        if (!destination.equals(builder.anchor())
                || !FoundingPlacement.isPaidAnchor(level, builder)
                || !(level.getBlockEntity(destination) instanceof TileEntityColonyBuilding hut))
            return new RemoteModels.StepResult("Waiting for logistics",
                    java.util.List.of("Original builder hut unavailable"), false);
        RemoteModels.ItemKey key = new RemoteModels.ItemKey(item);
        int available = FoundingPlacement.remaining(level, id).getOrDefault(key, 0);
        // The request is clamped to what remains unpaid-out: asking for 64 with 20 left hands over
        // 20, and 0 left reports the kit exhausted.
        int count = Math.min(amount, available);
        if (count <= 0) return new RemoteModels.StepResult("Founding supplies exhausted",
                java.util.List.of("Review paid construction kit: "
                        + item.getHoverName().getString()), false);
        return handoff(level, id, WarehouseInventory.resolve(level, hut), key, count);
    }

    public static RemoteModels.StepResult finish(ServerLevel level, UUID id) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development r = data.find(id).orElseThrow();
        // Unlike supply, this path has no phase check and relies on MayorLogistics.ready instead
        // of MayorService.available.
        if (!warehouseFirst(r) || !MayorLogistics.ready(level, id)
                || !RemoteTickets.snapshot(level).containsKey(id)
                || level.getServer().getPlayerList().getPlayer(r.owner()) == null)
            return new RemoteModels.StepResult("Founding stores retained", java.util.List.of(), false);
        if (data.bootstrapPending(id)) return new RemoteModels.StepResult(
                "Founding recovery needed", java.util.List.of("Interrupted founding handoff"), false);
        Map<RemoteModels.ItemKey, Integer> remaining = FoundingPlacement.remaining(level, id);
        if (remaining.isEmpty()) return new RemoteModels.StepResult("Founding stores delivered",
                java.util.List.of(), false);
        BuildingWareHouse warehouse = MayorLogistics.warehouse(level, id).orElseThrow();
        WarehouseInventory.View view;
        try { view = WarehouseInventory.resolve(level, warehouse.getTileEntity()); }
        catch (WarehouseInventory.Unavailable unavailable) {
            return new RemoteModels.StepResult("Waiting for warehouse",
                    java.util.List.of(unavailable.getMessage()), false); }
        for (var entry : remaining.entrySet()) {
            // A "destination full" result has no blockers and no progress, so the loop tries the
            // next item. The first item that moves, or that reports a blocker, ends the call.
            RemoteModels.StepResult result = handoff(level, id, view, entry.getKey(),
                    Math.min(64, entry.getValue()));
            if (result.progressed() || !result.blockers().isEmpty()) return result;
        }
        // Reached only when every remaining item was turned away because the warehouse had no
        // room.
        return new RemoteModels.StepResult("Make room in warehouse for founding stores",
                java.util.List.of(), false);
    }

    private static RemoteModels.StepResult handoff(ServerLevel level, UUID id,
            WarehouseInventory.View view, RemoteModels.ItemKey key, int count) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        dev.valralin.supply.SupplyInventoryBatch batch =
                new dev.valralin.supply.SupplyInventoryBatch(Map.of(id, view.inventory()));
        // The insert is made on the batch, and the part that does not fit comes back; with count
        // 40 and 10 left over, 30 are handed off.
        ItemStack rest = batch.insert(id, key.stack().copyWithCount(count));
        count -= rest.getCount();
        if (count <= 0) return new RemoteModels.StepResult("Founding destination full",
                java.util.List.of(), false);
        try {
            // The begin record is checkpointed before the inventory changes, so an interruption
            // leaves bootstrapPending set, and supply and finish then report that recovery is
            // needed.
            data.beginBootstrapHandoff(id, key, count); data.checkpoint(level);
            view.validate(level); batch.apply(); view.entities().forEach(BlockEntity::setChanged);
            NativeSupplyCheckpoint.flushAndVerify(level, view.entities());
            data.finishBootstrapHandoff(id); data.checkpoint(level);
        }
        catch (RuntimeException failure) {
            RemoteModels.Development current = data.find(id).orElseThrow();
            data.transition(id, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            data.checkpoint(level); throw failure;
        }
        return new RemoteModels.StepResult("Using paid founding supplies", java.util.List.of(), true);
    }

    public static Map<RemoteModels.ItemKey, Integer> bill(ServerLevel level, UUID id) {
        return bill(level, RemoteDevelopmentData.get(level).find(id).orElseThrow());
    }

    /**
     * Returns an empty map unless the development is warehouse-first. Counts from all three
     * blueprints accumulate with addExact, so an int overflow throws instead of wrapping.
     */
    public static Map<RemoteModels.ItemKey, Integer> bill(ServerLevel level, RemoteModels.Development record) {
        if (!warehouseFirst(record)) return Map.of();
        HashMap<RemoteModels.ItemKey, Integer> result = new HashMap<>(operatingReserve());
        for (RemoteModels.BuildingPlan plan : record.draft().buildings()) {
            if (!java.util.Set.of("builder", "warehouse", "courier").contains(plan.role())) continue;
            Blueprint bp = StructurePacks.getBlueprint(
                    plan.pack(), plan.blueprint(), level.registryAccess());
            StructurePlacer placer = new StructurePlacer(new LoadOnlyStructureHandler(
                    level, plan.anchor(), bp, plan.transform()));
            // Starting at NULL_POS makes the first step begin at the blueprint's start.
            BlockPos progress = AbstractBlueprintIterator.NULL_POS;
            // Caps each blueprint at 10,000 steps; a blueprint that has not finished by the last
            // step throws below.
            for (int guard = 0; guard < 10_000; guard++) {
                // Each step asks the placer for resource requirements, using the
                // GET_RES_REQUIREMENTS operation, at the current iterator position.
                StructurePhasePlacementResult step = placer.executeStructureStep(
                        level, null, progress, StructurePlacer.Operation.GET_RES_REQUIREMENTS,
                        () -> placer.getIterator().increment(
                                (BlueprintPositionInfo info, BlockPos pos, IStructureHandler handler) ->
                                        false), true);
                for (ItemStack item : step.getBlockResult().getRequiredItems()) {
                    // Empty stacks and hut blocks are left out of the bill.
                    if (!item.isEmpty() && !(item.getItem() instanceof BlockItem block
                            && block.getBlock() instanceof AbstractBlockHut))
                        result.merge(new RemoteModels.ItemKey(item), item.getCount(), Math::addExact);
                }
                progress = step.getIteratorPos();
                if (step.getBlockResult().getResult() == BlockPlacementResult.Result.FINISHED) break;
                if (guard == 9_999) throw new IllegalStateException(
                        "Native founding bill exceeds review limit");
            }
        }
        return java.util.Map.copyOf(result);
    }
}
