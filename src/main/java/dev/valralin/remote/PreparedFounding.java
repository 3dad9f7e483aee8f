/*
 * Runs a remote outpost's prepared founding as a resumable sequence. advance places a temporary
 * builder hut as a camp tagged with the development id, waits for the granted founders to travel
 * there, equips the builder and drives terrain preparation; handoff then moves the builder to the
 * permanent hut, and cleanup returns the camp's stock and items before removing the camp blocks.
 * Progress lives in RemoteDevelopmentData as a PreparationProgress stage plus a work journal. Each
 * world change is bracketed by an intent record and checkpoints, with NativeFoundingCheckpoint
 * saving the colony in between. handoff throws until advance has finished the work, and cleanup
 * waits for handoff; each re-checks its stage and returns early once its part is done.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.supply.SupplyInventoryBatch;
import dev.valralin.supply.WarehouseInventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class PreparedFounding {
    /**
     * Key under which the camp hut's persistent data holds the development id; camp accepts a hut
     * only when this stored id matches, so a different hut at the same position is rejected.
     */
    private static final String MARKER = "valralin:preparation_camp";

    private PreparedFounding() {}

    /**
     * Returns the surveyed arrival point at index when a preparation exists; List.get throws for
     * an index outside the surveyed list. Without a preparation the point is derived from the
     * request centre, two blocks apart along x and 12 along z: index 0 gives centre+(-2,0,12),
     * index 2 gives centre+(2,0,12).
     */
    public static BlockPos arrival(RemoteModels.SiteDraft draft, int index) {
        return draft.preparation().map(preparation -> preparation.arrivals().get(index))
            .orElseGet(() -> draft.request().center().offset(index * 2 - 2, 0, 12));
    }

    /**
     * Lists what the preparation must be paid for: one builder hut, one barrel per storage
     * position, the dirt the terrain fill needs, and the tool bill merged in. Equal keys are
     * summed with addExact, so an overflowing count throws ArithmeticException rather than
     * wrapping; no preparation yields an empty map, and the result is unmodifiable.
     */
    public static Map<RemoteModels.ItemKey, Integer> bill(RemoteModels.SiteDraft draft) {
        if (draft.preparation().isEmpty()) return Map.of();
        var result = new HashMap<RemoteModels.ItemKey, Integer>();
        result.put(new RemoteModels.ItemKey(new ItemStack(ModBlocks.blockHutBuilder)), 1);
        var barrels = draft.preparation().orElseThrow().storage().size();
        if (barrels > 0) result.put(new RemoteModels.ItemKey(new ItemStack(Items.BARREL)), barrels);
        var dirt = draft.preparation().orElseThrow().terrain().dirtRequired();
        if (dirt > 0) result.put(new RemoteModels.ItemKey(new ItemStack(Items.DIRT)), dirt);
        for (var item : SitePreparationWork.toolBill(draft.preparation().orElseThrow().terrain()).entrySet()) {
            result.merge(item.getKey(), item.getValue(), Math::addExact);
        }
        return Map.copyOf(result);
    }

    /**
     * Finds the camp hut recorded for this development and accepts it only if its chunk is loaded,
     * its block entity is a colony building and its marker holds this id; any other case throws
     * IllegalStateException, which readyForArrival turns into false.
     */
    private static TileEntityColonyBuilding camp(ServerLevel level, UUID id) {
        var pos = RemoteDevelopmentData.get(level).find(id).orElseThrow().draft()
            .preparation().orElseThrow().camp();
        if (level.hasChunkAt(pos)
            && level.getBlockEntity(pos) instanceof TileEntityColonyBuilding tile
            && tile.getPersistentData().hasUUID(MARKER)
            && id.equals(tile.getPersistentData().getUUID(MARKER))) return tile;
        throw new IllegalStateException("Original preparation camp is unavailable");
    }

    /**
     * True only when camp storage resolves, the stored progress is CAMP_READY with no pending
     * work, and the camp hut has a colony building attached.
     */
    public static boolean readyForArrival(ServerLevel level, UUID id) {
        try {
            CampStorage.resolve(level, id, camp(level, id));
            return RemoteDevelopmentData.get(level).preparationProgress(id)
                .filter(progress -> progress.stage() == PreparationProgress.Stage.CAMP_READY
                    && !progress.work().pending())
                .isPresent()
                && camp(level, id).getBuilding() != null;
        } catch (IllegalStateException impossible) { return false; }
    }

    /**
     * Performs one step of the founding and reports it; null means no preparation exists, the
     * builder has been handed over, or the terrain work is finished. Every pass first requires the
     * owner online in this level and owning the colony.
     */
    public static RemoteModels.StepResult advance(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(id).orElseThrow();
        if (development.draft().preparation().isEmpty()) return null;
        var site = development.draft().preparation().orElseThrow();
        var owner = level.getServer().getPlayerList().getPlayer(development.owner());
        var colony = IColonyManager.getInstance().getColonyByDimension(
            development.draft().request().colonyId(), level.dimension());
        if (owner == null || owner.serverLevel() != level || colony == null
            || !owner.getUUID().equals(colony.getPermissions().getOwner())) return waitFor("Waiting for outpost owner");
        var progress = data.preparationProgress(id);
        // First pass places the camp. The PLACING progress and the one-hut handoff intent are each
        // checkpointed before the hut is set up, so an interruption during placement leaves a
        // record behind.
        if (progress.isEmpty()) {
            // Positions surveyed earlier must still pass PreparedSite.dry; a changed site stops
            // here without placing anything.
            if (!PreparedSite.dry(level, site.camp())
                || site.arrivals().stream().anyMatch(pos -> !PreparedSite.dry(level, pos)))
                return waitFor("Surveyed arrival camp changed; review required");
            var type = new RemoteModels.ItemKey(new ItemStack(ModBlocks.blockHutBuilder));
            if (FoundingPlacement.remaining(level, id).getOrDefault(type, 0) < 1)
                return waitFor("Missing paid temporary builder hut");
            var state = new PreparationProgress(PreparationProgress.Stage.PLACING,
                SitePreparationJournal.create(
                    id, site.terrain().fingerprint(), site.terrain().operations().size()));
            data.putPreparationProgress(id, state);
            data.checkpoint(level);
            data.beginBootstrapHandoff(id, type, 1);
            data.checkpoint(level);
            // A 1x1x1 blueprint holding only the builder hut block at the origin, passed to the
            // hut's own setup together with the planned builder pack and blueprint.
            var packageBlueprint = new Blueprint(
                (short) 1, (short) 1, (short) 1, level.registryAccess());
            packageBlueprint.addBlockState(
                BlockPos.ZERO, com.minecolonies.api.blocks.ModBlocks.blockHutBuilder.defaultBlockState());
            packageBlueprint.setCachePrimaryOffset(BlockPos.ZERO);
            var builder = development.draft().buildings().stream()
                .filter(plan -> plan.role().equals("builder")).findFirst()
                .orElseThrow();
            if (!com.minecolonies.api.blocks.ModBlocks.blockHutBuilder.setup(
                owner, level, site.camp(), packageBlueprint,
                RotationMirror.NONE, true, builder.pack(), builder.blueprint()))
                throw new IllegalStateException("Temporary native builder hut placement failed");
            // Tagging the new hut with the id is what lets camp find it again later.
            var tile = (TileEntityColonyBuilding) level.getBlockEntity(site.camp());
            tile.getPersistentData().putUUID(MARKER, id);
            tile.setChanged();
            NativeFoundingCheckpoint.save(level, colony);
            data.finishBootstrapHandoff(id);
            // Camp storage is placed only after the hut handoff is finished, and CAMP_READY then
            // keeps the freshly created journal.
            CampStorage.place(level, owner, id);
            data.putPreparationProgress(id,
                new PreparationProgress(PreparationProgress.Stage.CAMP_READY, state.work()));
            data.checkpoint(level);
            return changed("Paid temporary builder camp placed");
        }
        var state = progress.orElseThrow();
        if (state.uncertain())
            return waitFor("Interrupted preparation needs recovery; supplies retained");
        // Stages from HANDED_OVER onward, by declaration order, belong to handoff and cleanup, so
        // advance does nothing for them.
        if (state.stage().ordinal() >= PreparationProgress.Stage.HANDED_OVER.ordinal()) return null;
        // Later passes go roster grant, travel start, travel reconcile, then supply delivery;
        // whichever earlier piece is missing is created and returned as this step.
        if (data.founderRoster(id).isEmpty()) return FoundingGrantService.advance(level, id);
        if (data.journey(id).isEmpty()) return FoundingTravel.beginGranted(level, id);
        FoundingTravel.reconcile(level, id);
        if (data.journey(id).orElseThrow().state() != FoundingTravel.State.ARRIVED)
            return waitFor("Settlers travelling to their temporary camp");
        FoundingSupplies.deliver(level, id);
        var builderRecord = FoundingRoster.member(data, id, FoundingRoster.Role.BUILDER)
            .orElseThrow();
        // The citizen must still carry the entity id recorded for the roster; a different citizen
        // in the same slot is not accepted.
        var builder = colony.getCitizenManager().getCivilian(builderRecord.citizenId());
        if (builder == null || !builder.getUUID().equals(builderRecord.entityId()))
            return waitFor("Original builder unavailable; no replacement spawned");
        var camp = camp(level, id);
        var camping = camp.getBuilding();
        // Assigns the builder to the camp only when it has no work building; one already assigned
        // elsewhere is treated as an error, not overridden.
        if (builder.getWorkBuilding() != camping) {
            if (builder.getWorkBuilding() != null)
                throw new IllegalStateException("Original builder was reassigned");
            if (!camping.getFirstModuleOccurance(WorkerBuildingModule.class).assignCitizen(builder))
                throw new IllegalStateException("Temporary builder assignment refused");
            NativeFoundingCheckpoint.save(level, colony);
        }
        if (state.work().finished()) return null;
        int emptySlots = 0;
        for (int slot = 0; slot < builder.getInventory().getSlots(); slot++)
            if (builder.getInventory().getStackInSlot(slot).isEmpty()) emptySlots++;
        // Within a squared distance of 16, that is 4 blocks of the camp centre, counts as at camp;
        // a missing, dead or removed entity counts as away.
        boolean atCamp = builder.getEntity()
            .filter(entity -> entity.isAlive() && !entity.isRemoved())
            .map(entity -> entity.position()
                .distanceToSqr(Vec3.atCenterOf(site.camp())) <= 16d)
            .orElse(false);
        // Unload when the inventory is nearly full or the builder is already at the camp.
        if (emptySlots < 3 || atCamp) {
            // Unloading needs an unpaused, disease-free builder entity within 4 blocks; otherwise
            // the builder is sent walking to the camp and the step waits.
            if (builder.isPaused() || builder.getCitizenDiseaseHandler().getDisease() != null)
                return waitFor("Waiting for the assigned healthy builder");
            var citizen = builder.getEntity()
                .filter(entity -> entity.isAlive() && !entity.isRemoved()).orElse(null);
            if (citizen == null) return waitFor("Waiting for builder to return to camp");
            if (citizen.position().distanceToSqr(Vec3.atCenterOf(site.camp())) > 16d) {
                EntityNavigationUtils.walkToPos(citizen, site.camp(), 3, true);
                return waitFor("Builder returning to camp to unload");
            }
            var storage = camp(level, id);
            var view = CampStorage.resolve(level, id, storage);
            // keepDirt is passed to the transfer as true while any FILL operation remains at or
            // after the journal cursor.
            var keepDirt = site.terrain().operations().stream()
                .skip(state.work().cursor())
                .anyMatch(operation -> operation.kind() == SitePreparationPlan.Kind.FILL);
            // The transfer gets three callbacks: the first stores a copy of the progress built
            // with a true third argument and checkpoints, the second marks builder and storage
            // dirty and saves the colony, the third stores the original progress back. Any runtime
            // failure moves the development to RECOVERY_NEEDED at its current revision before
            // rethrowing.
            try {
                if (CampInventoryTransfer.unload(builder.getInventory(), view.inventory(), keepDirt,
                    () -> {
                        data.putPreparationProgress(id,
                            new PreparationProgress(state.stage(), state.work(), true));
                        data.checkpoint(level);
                    },
                    () -> {
                        builder.markDirty(0);
                        view.dirty();
                        NativeFoundingCheckpoint.save(level, colony);
                    },
                    () -> {
                        data.putPreparationProgress(id, state);
                        data.checkpoint(level);
                    })) {
                    citizen.getNavigation().stop();
                    return changed("Builder stored gathered materials at camp");
                }
            } catch (RuntimeException failure) {
                var current = data.find(id).orElseThrow();
                data.transition(id, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
                data.checkpoint(level);
                throw failure;
            }
            // When nothing was unloaded yet fewer than three slots are free, work cannot continue
            // until the camp storage has space.
            if (emptySlots < 3)
                return waitFor("Make room in the temporary builder hut for gathered materials");
        }
        // Tops up missing supplies: dirt only while FILL operations remain, and one of each stone
        // tool when none of that item is in the inventory.
        var tools = builder.getInventory();
        for (var required : List.of(Items.DIRT, Items.STONE_PICKAXE,
            Items.STONE_AXE, Items.STONE_SHOVEL)) {
            var fillRemaining = site.terrain().operations().stream()
                .skip(state.work().cursor())
                .filter(operation -> operation.kind() == SitePreparationPlan.Kind.FILL)
                .count();
            if (required == Items.DIRT && fillRemaining == 0) continue;
            boolean present = false;
            for (int slot = 0; slot < tools.getSlots(); slot++)
                if (tools.getStackInSlot(slot).is(required)) {
                    present = true;
                    break;
                }
            if (present) continue;
            var item = new RemoteModels.ItemKey(new ItemStack(required));
            // Dirt asks for the remaining fills capped at one stack, tools for one each, then both
            // are capped at the paid remainder: 100 fills left with 40 paid dirt gives min(64, 40)
            // = 40.
            int amount = Math.min(required == Items.DIRT ? (int) Math.min(64, fillRemaining) : 1,
                FoundingPlacement.remaining(level, id).getOrDefault(item, 0));
            if (amount == 0) continue;
            var accounts = new SupplyInventoryBatch(Map.of(id, tools));
            var leftover = accounts.insert(id, new ItemStack(required, amount));
            // Only what fits counts; if nothing fits, no handoff is recorded.
            amount -= leftover.getCount();
            if (amount == 0) continue;
            // The handoff intent for the fitted amount is checkpointed before the batch is applied
            // and finished after the colony save, the same bracketing as the hut placement.
            data.beginBootstrapHandoff(id, item, amount);
            data.checkpoint(level);
            accounts.apply();
            builder.markDirty(0);
            NativeFoundingCheckpoint.save(level, colony);
            data.finishBootstrapHandoff(id);
            data.checkpoint(level);
        }
        // Runs the preparation step; each journal update is saved as CAMP_READY progress and
        // checkpointed. After a failure the development goes to RECOVERY_NEEDED only if the stored
        // work is still marked pending.
        try {
            return SitePreparationService.advance(level, owner, builder, site.terrain(),
            state.work(), work -> {
                data.putPreparationProgress(id,
                    new PreparationProgress(
                        PreparationProgress.Stage.CAMP_READY, work));
                data.checkpoint(level);
            });
        } catch (RuntimeException failure) {
            if (data.preparationProgress(id).orElseThrow().work().pending()) {
                var current = data.find(id).orElseThrow();
                data.transition(id, current.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
                data.checkpoint(level);
            }
            throw failure;
        }
    }

    /**
     * Moves the builder from the camp to the permanent builder hut. Already handed over or later
     * returns quietly; otherwise it requires CAMP_READY with finished work, the original builder
     * citizen, a paid permanent anchor and the builder still assigned to the camp, throwing when
     * any is missing.
     */
    public static void handoff(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(id).orElseThrow();
        var progress = data.preparationProgress(id).orElseThrow();
        if (progress.stage().ordinal() >= PreparationProgress.Stage.HANDED_OVER.ordinal()) return;
        if (progress.stage() != PreparationProgress.Stage.CAMP_READY
            || !progress.work().finished()) throw new IllegalStateException("Terrain handoff not ready");
        var colony = IColonyManager.getInstance().getColonyByDimension(
            development.draft().request().colonyId(), level.dimension());
        var record = FoundingRoster.member(data, id, FoundingRoster.Role.BUILDER).orElseThrow();
        var citizen = colony.getCitizenManager().getCivilian(record.citizenId());
        if (citizen == null || !citizen.getUUID().equals(record.entityId()))
            throw new IllegalStateException("Original builder missing");
        var permanent = development.draft().buildings().stream()
            .filter(building -> building.role().equals("builder"))
            .findFirst().orElseThrow();
        if (!FoundingPlacement.isPaidAnchor(level, permanent))
            throw new IllegalStateException("Permanent builder anchor not ready");
        var camped = camp(level, id).getBuilding();
        if (citizen.getWorkBuilding() != camped)
            throw new IllegalStateException("Temporary builder assignment changed");
        // HANDOFF_INTENT is checkpointed before the citizen leaves the camp, so an interrupted
        // move is recorded; HANDED_OVER is stored only after reassignment and the colony save.
        data.putPreparationProgress(id,
            new PreparationProgress(PreparationProgress.Stage.HANDOFF_INTENT, progress.work()));
        data.checkpoint(level);
        camped.getFirstModuleOccurance(WorkerBuildingModule.class).removeCitizen(citizen);
        var destination = colony.getServerBuildingManager().getBuilding(permanent.anchor())
            .getFirstModuleOccurance(WorkerBuildingModule.class);
        if (!destination.assignCitizen(citizen))
            throw new IllegalStateException("Permanent builder assignment failed");
        NativeFoundingCheckpoint.save(level, colony);
        data.putPreparationProgress(id,
            new PreparationProgress(PreparationProgress.Stage.HANDED_OVER, progress.work()));
        data.checkpoint(level);
    }

    /**
     * Dismantles the camp once the builder is handed over. Each unmet condition returns silently,
     * so the call can be repeated until phase, ticket, online owner, colony ownership, a built
     * permanent builder hut of level 1 or more and an empty camp worker module all line up.
     */
    public static void cleanup(ServerLevel level, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(id).orElseThrow();
        var progress = data.preparationProgress(id);
        if (!Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING,
            RemoteModels.Phase.OPERATING).contains(development.phase())
            || !RemoteTickets.snapshot(level).containsKey(id)) return;
        if (progress.isEmpty() || progress.orElseThrow().stage() != PreparationProgress.Stage.HANDED_OVER
            || level.getServer().getPlayerList().getPlayer(development.owner()) == null) return;
        var colony = IColonyManager.getInstance().getColonyByDimension(
            development.draft().request().colonyId(), level.dimension());
        if (colony == null || !development.owner().equals(colony.getPermissions().getOwner())) return;
        var builderPlan = development.draft().buildings().stream()
            .filter(building -> building.role().equals("builder"))
            .findFirst().orElseThrow();
        var permanent = colony.getServerBuildingManager().getBuilding(builderPlan.anchor());
        if (permanent == null || !permanent.isBuilt() || permanent.getBuildingLevel() < 1
            || !(permanent.getTileEntity() instanceof TileEntityColonyBuilding destination)) return;
        var source = camp(level, id);
        if (!source.getBuilding()
            .getFirstModuleOccurance(WorkerBuildingModule.class)
            .getAssignedCitizen()
            .isEmpty()) return;
        var sourceView = CampStorage.resolve(level, id, source);
        var warehousePlan = development.draft().buildings().stream()
            .filter(building -> building.role().equals("warehouse")).findFirst();
        // Goods go to a built warehouse from the plan when one exists, else to the permanent
        // builder hut.
        if (warehousePlan.isPresent()) {
            var warehouse = colony.getServerBuildingManager().getBuilding(
                warehousePlan.orElseThrow().anchor());
            if (warehouse != null && warehouse.isBuilt() && warehouse.getBuildingLevel() > 0
                && warehouse.getTileEntity() instanceof TileEntityColonyBuilding warehouseTile)
                destination = warehouseTile;
        }
        var destinationView = WarehouseInventory.resolve(level, destination);
        // A random account id keeps the camp inventory apart from the development's own account in
        // the batch.
        var sourceAccount = UUID.randomUUID();
        var accounts = new SupplyInventoryBatch(Map.of(
            sourceAccount, sourceView.inventory(), id, destinationView.inventory()));
        // Every camp stack must move whole; a partial extraction or any leftover on insert returns
        // before the cleanup intent is recorded or the batch applied.
        for (int slot = 0; slot < sourceView.inventory().getSlots(); slot++) {
            var stack = sourceView.inventory().getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            var moved = accounts.extract(sourceAccount, stack, stack.getCount());
            if (moved.getCount() != stack.getCount() || !accounts.insert(id, moved).isEmpty()) return;
        }
        int barrels = development.draft().preparation().orElseThrow().storage().size();
        // The barrels and the builder hut come back as items, one barrel per storage position,
        // matching what bill charged.
        if (barrels > 0 && !accounts.insert(id, new ItemStack(Items.BARREL, barrels)).isEmpty()) return;
        if (!accounts.insert(id, new ItemStack(ModBlocks.blockHutBuilder)).isEmpty()) return;
        // From here the intent is checkpointed, the batch applied and saved, then the storage
        // blocks and camp hut are removed and COMPLETE stored; once past HANDED_OVER, later calls
        // stop at the stage check.
        data.putPreparationProgress(id,
            new PreparationProgress(PreparationProgress.Stage.CLEANUP_INTENT, progress.orElseThrow().work()));
        data.checkpoint(level);
        destinationView.validate(level);
        accounts.apply();
        sourceView.dirty();
        destinationView.entities().forEach(BlockEntity::setChanged);
        NativeFoundingCheckpoint.save(level, colony);
        for (var storage : development.draft().preparation().orElseThrow().storage())
            level.setBlockAndUpdate(storage, Blocks.AIR.defaultBlockState());
        source.getBuilding().destroy();
        level.setBlockAndUpdate(source.getBlockPos(), Blocks.AIR.defaultBlockState());
        NativeFoundingCheckpoint.save(level, colony);
        data.putPreparationProgress(id,
            new PreparationProgress(PreparationProgress.Stage.COMPLETE, progress.orElseThrow().work()));
        data.checkpoint(level);
    }

    /**
     * Builds a result with no extra entries and false as its flag; changed builds the same with
     * true.
     */
    private static RemoteModels.StepResult waitFor(String status) {
        return new RemoteModels.StepResult(status, List.of(), false);
    }

    private static RemoteModels.StepResult changed(String status) {
        return new RemoteModels.StepResult(status, List.of(), true);
    }
}
