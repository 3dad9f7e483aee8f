/*
 * Runs gathering expeditions for the Exploration Hut. start checks the owner, Explorer, discovery
 * and offer, takes supplies through a checkpointed payment, then moves the new record to
 * gathering. tick advances each active record at most once per Overworld game time: it counts down
 * the timer, earns the reward at zero and, once returning, delivers reward and tool into the hut
 * before optionally starting again. A RuntimeException during start or advance goes to recover,
 * which parks the record in RECOVERY_REQUIRED with a shortened reason. GatheringSavedData holds
 * the records and serialized cargo, and checkpoint persists them.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.supply.SupplyCheckpoint;
import dev.valralin.supply.SupplyInventoryBatch;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class GatheringService {
    private GatheringService() {}

    /**
     * Last game time ticked for each level, so a second tick call within the same game time does
     * nothing. Weak keys let an unloaded level be collected, and unload also removes its entry.
     */
    private static final Map<ServerLevel, Long> LAST_TICK = new WeakHashMap<>();

    /**
     * Uses existing, so it never creates saved data. A level with no gathering data, or an unknown
     * id, yields the fixed fallback text.
     */
    public static String status(ServerLevel level, UUID id) {
        return GatheringSavedData.existing(level).flatMap(data -> data.find(id)).map(GatheringRecord::status).orElse("No gathering expedition");
    }

    /**
     * The public path always passes automatic=false, so access is checked with
     * SurveyorAccess.require rather than requireOwned.
     */
    public static UUID start(ServerPlayer actor, int colony, BlockPos hutPos, ResourceLocation target, boolean repeat) {
        return start(actor, colony, hutPos, target, repeat, false);
    }

    private static UUID start(ServerPlayer actor, int colony, BlockPos hutPos, ResourceLocation target, boolean repeat, boolean automatic) {
        ServerLevel level = actor.serverLevel();
        // The identity comparison rejects a ServerPlayer instance that is not the one the player
        // list currently holds for that UUID.
        if (level.dimension() != Level.OVERWORLD || actor.server.getPlayerList().getPlayer(actor.getUUID()) != actor) throw new IllegalArgumentException("Owner must be online in the Overworld");
        BuildingSurveyor hut = automatic ? SurveyorAccess.requireOwned(actor, colony, hutPos) : SurveyorAccess.require(actor, colony, hutPos);
        ICitizenData worker = SurveyorAccess.worker(hut).orElseThrow(() -> new IllegalArgumentException("Assign a healthy, unpaused Explorer"));
        AbstractEntityCitizen entity = worker.getEntity().filter(e -> e.isAlive() && !e.isRemoved()).orElseThrow(() -> new IllegalArgumentException("Wait for the Explorer to return"));
        // closerThan is strict, so the Explorer must stand less than 16 blocks from the hut
        // position.
        if (!entity.blockPosition().closerThan(hutPos, 16.0)) throw new IllegalArgumentException("Wait for the Explorer to reach the hut");
        ExpeditionAccess.requireIdle(level, colony);
        DiscoveryEvidence evidence = SurveySavedData.get(level).unlocked(actor.getUUID(), colony, target).orElseThrow(() -> new IllegalArgumentException("Discover this resource first"));
        if (!evidence.dimension().equals(level.dimension().location())) throw new IllegalArgumentException("Discovery belongs to another dimension");
        GatheringOffer offer = GatheringCatalog.find(target).orElseThrow(() -> new IllegalArgumentException("This resource is discovery-only"));
        // Only checks and stages the bread and tool. The staged extractions are applied through
        // batch::apply inside commit below.
        GatheringSupplies.Departure payment = GatheringSupplies.prepare(hut.getTileEntity().getInventory(), offer);
        UUID roomId = UUID.randomUUID();
        // This batch uses a random key and is never applied afterward. The insert only tests
        // whether the full reward stack would fit in the hut inventory now.
        SupplyInventoryBatch room = new SupplyInventoryBatch(Map.of(roomId, hut.getTileEntity().getInventory()));
        if (!room.insert(roomId, new ItemStack(BuiltInRegistries.ITEM.get(target), offer.count())).isEmpty()) throw new IllegalArgumentException("Make room in the Exploration Hut for the reward");
        GatheringSavedData data = GatheringSavedData.get(level);
        GatheringRecord r = GatheringRecord.create(UUID.randomUUID(), colony, actor.getUUID(), hutPos, worker.getId(), worker.getUUID(), evidence.survey(), offer, repeat);
        // The record and an empty cargo are saved before any supplies move, so an interrupted
        // payment still leaves a record that tick can send to recovery.
        data.add(r); data.writeCargo(r.id(), GatheringCargo.empty().save(level.registryAccess())); data.checkpoint(level);
        try {
            // The writer stores each cargo tag and checkpoints it. The flush marks the hut dirty
            // and saves the colony.
            payment.commit(level.registryAccess(), t -> { data.writeCargo(r.id(), t); data.checkpoint(level); }, () -> { hut.getTileEntity().setChanged(); NativeFoundingCheckpoint.save(level, hut.getColony()); });
            data.replace(r, r.transition(GatheringRecord.State.GATHERING, "Gathering resources"));
            data.checkpoint(level);
            ExpeditionTravel.depart(level, worker);
            return r.id();
        } catch (RuntimeException e) { recover(level, r.id(), e); throw e; }
    }

    /**
     * Outside the Overworld this does nothing. Each record runs in its own try, so one failing
     * record goes to recovery without stopping the rest.
     */
    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD || Objects.equals(LAST_TICK.get(level), level.getGameTime())) return;
        LAST_TICK.put(level, level.getGameTime());
        GatheringSavedData.existing(level).ifPresent(data -> data.records().forEach(r -> { if (r.active()) try { advance(level, r); } catch (RuntimeException e) { recover(level, r.id(), e); } }));
    }

    /**
     * The checks run in a fixed order: recovery and pause cases return quietly, while broken
     * ownership, a missing worker or an interrupted departure throw so the caller routes the
     * record to recover.
     */
    private static void advance(ServerLevel level, GatheringRecord r) {
        GatheringSavedData d = GatheringSavedData.get(level);
        if (r.state() == GatheringRecord.State.RECOVERY_REQUIRED) { SurveyTickets.release(level, r.id()); return; }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(r.owner());
        // A pause does not advance the timer. message replaces the record only when the text
        // changes, and this path does not checkpoint.
        if (owner == null || owner.serverLevel() != level) { SurveyTickets.release(level, r.id()); message(d, r, "Paused while owner is offline or in another dimension"); return; }
        IColony colony = IColonyManager.getInstance().getColonyByDimension(r.colony(), level.dimension());
        if (colony == null || !r.owner().equals(colony.getPermissions().getOwner())) throw new IllegalStateException("Colony ownership changed");
        ICitizenData worker = colony.getCitizenManager().getCivilian(r.worker());
        if (worker == null || !worker.getUUID().equals(r.workerUuid())) throw new IllegalStateException("Original Explorer is missing");
        if (r.state() == GatheringRecord.State.PREPARING) throw new IllegalStateException("Interrupted departure needs recovery");
        GatheringCargo cargo = GatheringCargo.load(d.cargo(r.id()), level.registryAccess());
        cargo.verify(r);
        if (r.state() == GatheringRecord.State.RETURNING) { returnHome(level, r, worker, cargo); return; }
        // While gathering, custody must show neither an earned reward nor a delivery. Any other
        // combination means the cargo and timer disagree.
        if (cargo.earned() || cargo.delivered()) throw new IllegalStateException("Gathering custody disagrees with timer");
        // If the Explorer was reassigned or the hut changed, the record switches to returning with
        // whatever cargo exists instead of failing.
        if (!(worker.getWorkBuilding() instanceof BuildingSurveyor hut) || !hut.getPosition().equals(r.hut()) || SurveyorAccess.worker(hut).filter(w -> w == worker).isEmpty()) { d.replace(r, r.returning("Work interrupted; returning existing custody")); d.checkpoint(level); return; }
        if (SurveySavedData.get(level).unlocked(r.owner(), r.colony(), r.offer().target()).filter(e -> e.survey().equals(r.discovery())).isEmpty()) throw new IllegalStateException("Original discovery is unavailable");
        // depart is issued again on every gathering tick, not only at start.
        ExpeditionTravel.depart(level, worker);
        GatheringRecord next = r.tick();
        d.replace(r, next);
        // The reward is earned into cargo only on the tick that reaches zero.
        if (next.remaining() == 0) d.writeCargo(r.id(), cargo.earn(r.offer()).save(level.registryAccess()));
        // Checkpoints every 100 remaining ticks. For example, at 300, 200, 100 and at 0, so the
        // earned cargo is saved immediately.
        if (next.remaining() % 100 == 0) d.checkpoint(level);
    }

    private static void returnHome(ServerLevel level, GatheringRecord r, ICitizenData worker, GatheringCargo cargo) {
        GatheringSavedData d = GatheringSavedData.get(level);
        Optional<BlockPos> arrival = ExpeditionTravel.arrival(level, r.id(), r.hut());
        // With no arrival position the record only updates its message and is retried on a later
        // tick.
        if (arrival.isEmpty()) { message(d, r, "Waiting for a safe hut entrance"); return; }
        IBuilding building = worker.getColony().getServerBuildingManager().getBuilding(r.hut());
        if (!(building instanceof BuildingSurveyor hut) || hut.getTileEntity() == null || !level.getBlockState(r.hut()).is(SurveyorRegistration.HUT.get())) throw new IllegalStateException("Exploration Hut is missing; custody held for recovery");
        // The delivered flag keeps a later retry from inserting the reward and tool a second time
        // after an earlier delivery commit succeeded.
        if (!cargo.delivered()) {
            SupplyInventoryBatch batch = new SupplyInventoryBatch(Map.of(r.id(), hut.getTileEntity().getInventory()));
            // Both stacks are staged in one batch. If either leaves a remainder, nothing is
            // applied and the record returns with repeat stopped.
            if (!batch.insert(r.id(), cargo.reward()).isEmpty() || !batch.insert(r.id(), cargo.tool()).isEmpty()) {
                GatheringRecord stopped = r.returning("Make room in the hut; repeat stopped");
                // Skips the write and checkpoint when returning() produced an equal record, for
                // example on a later retry with the same message.
                if (!stopped.equals(r)) { d.replace(r, stopped); d.checkpoint(level); }
                return;
            }
            // Commits cargo to its delivered form while applying the batch, writing and
            // checkpointing each cargo tag through the writer.
            new SupplyCheckpoint(t -> { d.writeCargo(r.id(), t); d.checkpoint(level); }).commit(cargo.save(level.registryAccess()), cargo.deliveredCargo().save(level.registryAccess()), batch::apply, () -> { hut.getTileEntity().setChanged(); NativeFoundingCheckpoint.save(level, worker.getColony()); });
        }
        // A pickup request is made only when the reward was earned. An expedition recalled before
        // zero brings back only its tool.
        if (cargo.earned()) hut.createPickupRequest(r.offer().count(), true);
        ExpeditionTravel.release(level, worker, arrival.orElseThrow());
        GatheringRecord complete = r.transition(GatheringRecord.State.COMPLETE, "Expedition complete; resources delivered");
        d.replace(r, complete); d.checkpoint(level); SurveyTickets.release(level, r.id());
        // Repeats reuse start with automatic=true. A refusal only annotates the completed record,
        // which is fetched again because it was just replaced.
        if (r.repeat()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(r.owner());
            try { start(owner, r.colony(), r.hut(), r.offer().target(), true, true); }
            catch (IllegalArgumentException | IllegalStateException e) { GatheringRecord current = d.find(r.id()).orElseThrow(); message(d, current, "Repeat stopped: " + e.getMessage()); d.checkpoint(level); }
        }
    }

    /**
     * revision must match the caller's view, so a recall issued against stale data is refused.
     */
    public static void recall(ServerPlayer actor, UUID id, long revision) {
        GatheringSavedData d = GatheringSavedData.get(actor.serverLevel());
        GatheringRecord r = d.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown expedition"));
        SurveyorAccess.require(actor, r.colony(), r.hut());
        if (!r.owner().equals(actor.getUUID()) || r.revision() != revision) throw new IllegalArgumentException("Expedition changed; refresh first");
        GatheringRecord next = r.returning("Recalled; returning existing custody");
        // Saves only when returning() changed the record. Tickets are released either way.
        if (!next.equals(r)) { d.replace(r, next); d.checkpoint(actor.serverLevel()); }
        SurveyTickets.release(actor.serverLevel(), id);
    }

    /**
     * Text is cut to 256 characters. The reference comparison skips replace when message returned
     * the same instance, and nothing is checkpointed here.
     */
    private static void message(GatheringSavedData d, GatheringRecord r, String text) { if (text.length() > 256) text = text.substring(0, 256); GatheringRecord next = r.message(text); if (next != r) d.replace(r, next); }

    /**
     * Tickets are released first. An inactive record, or one already in recovery, keeps its first
     * reason, because a repeated failure returns before replacing it.
     */
    private static void recover(ServerLevel level, UUID id, RuntimeException e) {
        SurveyTickets.release(level, id);
        GatheringSavedData d = GatheringSavedData.get(level);
        GatheringRecord r = d.find(id).orElseThrow();
        if (!r.active() || r.state() == GatheringRecord.State.RECOVERY_REQUIRED) return;
        String why = "Recovery required: " + e.getMessage();
        d.replace(r, r.transition(GatheringRecord.State.RECOVERY_REQUIRED, why.substring(0, Math.min(256, why.length()))));
        d.checkpoint(level);
    }

    /**
     * Releases tickets for every active record and forgets the level's last tick time.
     */
    public static void unload(ServerLevel level) {
        GatheringSavedData.existing(level).ifPresent(d -> d.records().stream().filter(GatheringRecord::active).forEach(r -> SurveyTickets.release(level, r.id())));
        LAST_TICK.remove(level);
    }
}
