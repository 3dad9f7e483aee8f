/*
 * Runs resource-survey expeditions for a colony's Surveyor. start checks the owner, hut, worker
 * and target, moves supplies into persisted cargo and sends the worker off; tick then advances
 * each active record at most once per game time. Each advance does one of three things: it scans
 * the ground under one of 32 spiral candidate sites, harvests a matching block into cargo, or
 * walks the record home and delivers the cargo into the hut inventory. Scan cursors, status text
 * and last tick time are held per level in weak maps that unload clears, while lasting progress is
 * checkpointed through SurveySavedData. A runtime failure moves the record to RECOVERY_REQUIRED.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.util.WorldUtil;

import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.supply.SupplyCheckpoint;
import dev.valralin.supply.SupplyInventoryBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class SurveyService {
    private SurveyService() {}

    /**
     * Scan position for one survey's current candidate. column indexes a 112x112 grid row by row,
     * and depth counts blocks down from the surface in that column. candidate holds the record's
     * inspected count when the cursor was made.
     */
    private static final class Cursor {
        int candidate;
        int column;
        int depth;

        Cursor(int candidate) {
            this.candidate = candidate;
        }
    }

    /**
     * Cursors live only in memory, so after unload or restart the current candidate is rescanned
     * from column 0, depth 0. Weak level keys let a discarded level be collected.
     */
    private static final Map<ServerLevel, Map<UUID, Cursor>> CURSORS =
            new WeakHashMap<>();

    /**
     * Last message per survey id. The public status overload falls back to a waiting message when
     * no entry exists.
     */
    private static final Map<ServerLevel, Map<UUID, String>> STATUS =
            new WeakHashMap<>();

    /**
     * Game time of the last processed tick per level, so a second tick call in the same game time
     * does nothing.
     */
    private static final Map<ServerLevel, Long> LAST_TICK =
            new WeakHashMap<>();

    public static String status(ServerLevel level, UUID id) {
        return STATUS.getOrDefault(level, Map.of())
                .getOrDefault(id, "Waiting for survey worker");
    }

    private static void status(ServerLevel level, UUID id, String message) {
        STATUS.computeIfAbsent(level, ignored -> new HashMap<>())
                .put(id, message);
    }

    /**
     * Only indexes 0 to 31 are accepted, matching the 32-site search limit. Example: index 0 gives
     * angle 0 and radius 512, so the site is (x+512, z). Index 1 gives radius 624 and angle of
     * about 2.4 rad, which rounds to about (x-460, z+422). Index 31 reaches radius 3984. Y always
     * stays at the origin's height.
     */
    public static BlockPos candidate(BlockPos origin, int index) {
        if (index < 0 || index >= 32) {
            throw new IllegalArgumentException("Invalid candidate");
        }
        // Golden-angle spiral moving outward from the hut
        var angle = index * 2.399963229728653;
        int radius = 512 + index * 112;

        return new BlockPos(
                origin.getX() + (int) Math.round(
                        Math.cos(angle) * radius),
                origin.getY(),
                origin.getZ() + (int) Math.round(
                        Math.sin(angle) * radius));
    }

    /**
     * Each precondition throws IllegalArgumentException with a player-facing message, and nothing
     * is persisted until all of them pass. The record is added and checkpointed before the
     * supplies move, so an interruption during the move leaves a saved record that never reached
     * SEARCHING.
     */
    public static UUID start(
            ServerPlayer actor,
            int colony,
            BlockPos hutPos,
            ResourceLocation target) {

        if (actor.level().dimension() != Level.OVERWORLD) {
            throw new IllegalArgumentException(
                    "Surveys currently explore the Overworld");
        }

        // Requires the actor to be the very object the player list holds for that UUID, so a stale
        // player reference is rejected.
        if (actor.server.getPlayerList().getPlayer(actor.getUUID()) != actor) {
            throw new IllegalArgumentException("Owner must be online");
        }

        var hut = SurveyorAccess.require(
                actor,
                colony,
                hutPos);

        var worker = SurveyorAccess.worker(hut)
                .orElseThrow(
                        () -> new IllegalArgumentException(
                                "Assign a healthy, unpaused Surveyor"));

        var entity = worker.getEntity()
                .filter(e ->
                        e.isAlive() &&
                        !e.isRemoved())
                .orElseThrow(
                        () -> new IllegalArgumentException(
                                "Recall the Surveyor before departure"));

        // closerThan compares squared distance strictly, so the worker must be under 16 blocks
        // from the hut.
        if (!entity.blockPosition().closerThan(
                hutPos,
                16.0)) {

            throw new IllegalArgumentException(
                    "Wait for the Surveyor to reach the hut");
        }

        var resource =
                SurveyResourceCatalog.find(target)
                        .orElseThrow(
                                () -> new IllegalArgumentException(
                                        "Unsupported survey resource"));

        var level = actor.serverLevel();
        var data = SurveySavedData.get(level);

        ExpeditionAccess.requireIdle(
                level,
                colony);

        // Only plans the withdrawal from the hut inventory; the items move in commit below.
        var supplies = SurveySupplies.prepare(
                hut.getTileEntity()
                        .getInventory(),
                resource);

        var r = SurveyRecord.create(
                UUID.randomUUID(),
                colony,
                actor.getUUID(),
                hutPos,
                worker.getId(),
                worker.getUUID(),
                target);

        data.add(r);
        data.checkpoint(level);

        try {
            // The first callback persists the cargo tag under the record id and checkpoints. The
            // second marks the hut inventory changed and saves the colony.
            supplies.commit(
                    level.registryAccess(),
                    tag -> {
                        data.writeCargo(r.id(), tag);
                        data.checkpoint(level);
                    },
                    () -> {
                        hut.getTileEntity().setChanged();

                        NativeFoundingCheckpoint.save(
                                level,
                                hut.getColony());
                    });

            // The record becomes SEARCHING only after commit has returned normally.
            data.replace(
                    r,
                    r.next(
                            SurveyRecord.State.SEARCHING));

            data.checkpoint(level);
            depart(
                    level,
                    worker);

            status(level, r.id(), "Surveyor departed with provisions");

            return r.id();
        }

        catch (RuntimeException error) {
            // Marks the record for recovery, then rethrows so the caller still sees the original
            // failure.
            recover(level, r.id(), error);
            throw error;
        }
    }

    private static void depart(
            ServerLevel level,
            ICitizenData worker) {

        ExpeditionTravel.depart(
                level,
                worker);
    }

    public static boolean blocksEntity(
            ServerLevel level,
            UUID entity) {

        return ExpeditionTravel.blocksEntity(
                level,
                entity);
    }

    public static boolean blocksSpawn(ICitizenData worker) {
        return ExpeditionTravel.blocksSpawn(worker);
    }

    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }

        if (Objects.equals(
                LAST_TICK.get(level),
                level.getGameTime())) {

            return;
        }

        LAST_TICK.put(
                level,
                level.getGameTime());

        var existing = SurveySavedData.existing(level);

        if (existing.isEmpty()) {
            return;
        }

        // Failures are caught per record, so one broken survey does not stop the others from
        // advancing.
        for (var r : existing.orElseThrow().records()) {
            if (!r.active()) {
                continue;
            }

            try {
                advance(level, r);
            }

            catch (RuntimeException error) {
                recover(level, r.id(), error);
            }
        }
    }

    /**
     * Checks run in a fixed order. An offline or elsewhere owner only pauses the survey: its
     * tickets are freed and the record is left as is. RECOVERY_REQUIRED just holds tickets
     * released. Every other inconsistency throws, and tick turns that into recovery.
     */
    private static void advance(
            ServerLevel level,
            SurveyRecord r) {

        var data = SurveySavedData.get(level);
        var owner = level.getServer()
                .getPlayerList()
                .getPlayer(r.owner());

        if (owner == null ||
            owner.serverLevel() != level) {

            SurveyTickets.release(level, r.id());
            status(level, r.id(), "Paused while owner is offline or in another dimension");
            return;
        }

        if (r.state() ==
            SurveyRecord.State.RECOVERY_REQUIRED) {

            SurveyTickets.release(level, r.id());
            return;
        }

        if (r.state() ==
            SurveyRecord.State.PREPARING) {

            throw new IllegalStateException(
                    "Interrupted departure needs recovery");
        }

        var colony = IColonyManager.getInstance()
                .getColonyByDimension(
                        r.colony(),
                        level.dimension());

        if (colony == null ||
            !r.owner().equals(
                    colony.getPermissions().getOwner())) {

            throw new IllegalStateException(
                    "Colony ownership changed");
        }

        var worker = colony.getCitizenManager()
                .getCivilian(r.worker());

        if (worker == null ||
            !r.belongsToWorker(
                    worker.getId(),
                    worker.getUUID())) {

            throw new IllegalStateException(
                    "Original Surveyor is missing");
        }

        var cargo = SurveyCargo.load(
                data.cargo(r.id()),
                level.registryAccess());

        // Cargo that was never paid, or a sample journal with a pending entry, means a supply move
        // or harvest stopped midway.
        if (!cargo.paid() ||
            data.samples(r.id())
                    .pending().isPresent()) {

            throw new IllegalStateException(
                    "Interrupted sample custody needs recovery");
        }

        // RETURNING is handled before the hut assignment check, so a return continues even if the
        // worker has since changed jobs.
        if (r.state() ==
            SurveyRecord.State.RETURNING) {

            returnHome(
                    level,
                    r,
                    worker,
                    cargo);

            return;
        }

        // The worker must still work at this record's hut and still be that hut's assigned
        // surveyor; otherwise the survey heads home with what it carries.
        if (!(worker.getWorkBuilding()
                instanceof BuildingSurveyor hut) ||
            !hut.getPosition().equals(r.hut()) ||
            SurveyorAccess.worker(hut)
                    .filter(w -> w == worker)
                    .isEmpty()) {

            beginReturn(
                    level,
                    r,
                    "Survey interrupted; returning existing supplies");

            return;
        }

        // Reapplied on every searching tick, not only at start.
        depart(
                level,
                worker);

        // Any sample at all ends the search; harvesting stores at most 16 items, as below.
        if (cargo.count() > 0) {
            beginReturn(
                    level,
                    r,
                    "Returning discovered samples");

            return;
        }

        if (r.inspected() >= 32) {
            beginReturn(
                    level,
                    r,
                    "Search complete; no matching resource found");

            return;
        }

        // Center chunk of the current candidate. The loop adds the 7x7 block of 49 chunks around
        // it.
        var center = new ChunkPos(
                candidate(
                        r.hut(),
                        r.inspected()));

        var chunks = new HashSet<ChunkPos>();

        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                chunks.add(
                        new ChunkPos(
                                center.x + x,
                                center.z + z));
            }
        }

        // A survey without open tickets waits while two or more are already active in this level.
        // One that already holds tickets keeps going.
        if (!SurveyTickets.isOpen(
                level,
                r.id())
                && SurveyTickets.active(level)
                    >= 2) {

            return;
        }

        SurveyTickets.open(
                level,
                r.id(),
                chunks);

        SurveyTickets.advance(
                level,
                r.id());

        if (!SurveyTickets.ready(
                level,
                r.id())) {

            // inspected is 0-based, so the first candidate shows as 1 of 32.
            status(
                    level,
                    r.id(),
                    "Surveying terrain " +
                            (r.inspected() + 1) +
                            " of 32");

            return;
        }

        var cursor = CURSORS
                .computeIfAbsent(
                        level,
                        ignored -> new HashMap<>())
                .computeIfAbsent(
                        r.id(),
                        ignored ->
                                new Cursor(
                                        r.inspected()));

        var resource = SurveyResourceCatalog.find(
                        r.target())
                .orElseThrow();

        // Scan a 112x112 column grid downward from the surface, a bounded number of blocks per tick
        for (int checks = 0;
             checks < 1024 &&
                     cursor.column < 112 * 112;
             checks++) {

            // The grid starts 48 blocks (three chunks) west and north of the center chunk's corner
            // and spans 112 blocks, which covers exactly the 7x7 loaded chunks. Example: column
            // 113 gives x offset 1 and z offset 1, that is minX-47 and minZ-47.
            int x = center.getMinBlockX() -
                    48 +
                    cursor.column % 112;

            int z = center.getMinBlockZ() -
                    48 +
                    cursor.column / 112;

            // WORLD_SURFACE returns the height above the highest non-air block, so minus one is
            // the top block itself.
            int top = level.getHeight(
                    Heightmap.Types.WORLD_SURFACE,
                    x,
                    z) - 1;

            int y = top - cursor.depth;

            BlockPos pos =
                    new BlockPos(
                            x,
                            y,
                            z);

            // pos is already fixed for this iteration. Advancing the cursor first means a matching
            // block does not hold the cursor in place; the column moves on after depths 0 to 79,
            // or at the minimum build height.
            cursor.depth++;

            if (cursor.depth >= 80 ||
                y <= level.getMinBuildHeight()) {

                cursor.depth = 0;
                cursor.column++;
            }

            if (!resource.matches(
                    level.getBlockState(pos))) {

                continue;
            }

            var tool = cargo.tool();

            // The last argument is remaining capacity. cargo.count() is 0 here because any samples
            // would have returned above, so this passes 16.
            var plan =
                    SurveyHarvest.prepare(
                            level,
                            owner,
                            pos,
                            resource,
                            tool,
                            16 - cargo.count());

            if (plan.isEmpty()) {
                continue;
            }

            var harvest = plan.orElseThrow();

            // One id links the journal entry prepared in the first callback to the collected entry
            // written in the second.
            UUID op = UUID.randomUUID();
            var journal = data.samples(r.id());

            harvest.commit(
                    () -> {
                        data.putSamples(
                                r.id(),
                                journal.prepare(
                                        op,
                                        pos));

                        // Evidence records the dimension, biome, target and exact position of the
                        // matched block.
                        data.recordEvidence(
                                new DiscoveryEvidence(
                                        r.id(),
                                        r.colony(),
                                        r.owner(),
                                        level.dimension().location(),
                                        level.getBiome(pos)
                                                .unwrapKey()
                                                .orElseThrow()
                                                .location(),
                                        r.target(),
                                        pos));

                        data.checkpoint(level);
                    },
                    () -> {
                        // Saves and flushes the level before the new cargo and collected count are
                        // written.
                        level.save(null, true, false);
                        var stacks = new ArrayList<ItemStack>(
                                cargo.samples());

                        stacks.addAll(
                                harvest.drops());

                        // New cargo keeps the tool and paid flag and appends the drops to any
                        // earlier samples.
                        var next = new SurveyCargo(
                                true,
                                tool,
                                stacks);

                        data.writeCargo(
                                r.id(),
                                next.save(
                                        level.registryAccess()));

                        data.putSamples(
                                r.id(),
                                data.samples(r.id())
                                        .collected(
                                                op,
                                                harvest.drops()
                                                        .stream()
                                                        .mapToInt(
                                                                ItemStack::getCount)
                                                        .sum()));

                        data.checkpoint(level);
                    });

            // The record stays SEARCHING. The next tick sees a non-zero cargo count and calls
            // beginReturn.
            SurveyTickets.release(
                    level,
                    r.id());

            CURSORS.get(level)
                    .remove(r.id());

            status(
                    level,
                    r.id(),
                    "Sample collected; returning home");

            return;
        }

        // The whole grid was scanned without a harvest. Dropping the cursor makes the next
        // candidate start from column 0. This step only marks the data dirty and does not
        // checkpoint.
        if (cursor.column >= 112 * 112) {

            SurveyTickets.release(
                    level,
                    r.id());

            CURSORS.get(level)
                    .remove(r.id());

            data.replace(
                    r,
                    r.advanceCandidate());

            data.setDirty();
        }
    }

    /**
     * Releasing the search tickets frees a slot so returnHome can open its own tickets around the
     * hut.
     */
    private static void beginReturn(
            ServerLevel level,
            SurveyRecord r,
            String message) {

        var data = SurveySavedData.get(level);

        data.replace(
                r,
                r.next(SurveyRecord.State.RETURNING));

        data.checkpoint(level);
        SurveyTickets.release(level, r.id());
        status(level, r.id(), message);
    }

    /**
     * The revision check rejects a recall made from an outdated view. Only the owner may recall,
     * and only a SEARCHING survey.
     */
    public static void cancel(
            ServerPlayer actor,
            UUID id,
            long revision) {

        var data = SurveySavedData
                .get(actor.serverLevel());

        var r = data.find(id)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown survey"));

        SurveyorAccess.require(
                actor,
                r.colony(),
                r.hut());

        if (!actor.getUUID().equals(r.owner()) ||
            r.revision() != revision) {

            throw new IllegalArgumentException(
                    "Survey changed; refresh first");
        }

        if (r.state() !=
            SurveyRecord.State.SEARCHING) {

            throw new IllegalArgumentException(
                    "Survey cannot be recalled in this state");
        }

        beginReturn(
                actor.serverLevel(),
                r,
                "Recalled; returning existing supplies");
    }

    /**
     * Runs each tick while RETURNING and returns early until it can deliver. The owner must be
     * online, the tickets and hut must be loaded, there must be a standing spot, and the inventory
     * must have room.
     */
    private static void returnHome(
            ServerLevel level,
            SurveyRecord r,
            ICitizenData worker,
            SurveyCargo cargo) {

        var home = new ChunkPos(r.hut());
        var chunks = new HashSet<ChunkPos>();

        // Loads the 3x3 chunks around the hut; the ticket limit of two applies as in the search.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {

                chunks.add(
                        new ChunkPos(
                                home.x + x,
                                home.z + z));
            }
        }

        if (!SurveyTickets.isOpen(
                level,
                r.id())
                && SurveyTickets.active(level)
                    >= 2) {

            return;
        }

        SurveyTickets.open(
                level,
                r.id(),
                chunks,
                true);

        SurveyTickets.advance(
                level,
                r.id());

        if (!SurveyTickets.ready(
                        level,
                        r.id())
                || !WorldUtil.isEntityBlockLoaded(
                        level,
                        r.hut())) {

            return;
        }

        if (!(worker.getColony()
                .getServerBuildingManager()
                .getBuilding(r.hut())
                instanceof BuildingSurveyor hut) ||
            hut.getTileEntity() == null) {

            // Throwing sends the record to recovery while the cargo stays in saved data.
            throw new IllegalStateException(
                    "Surveyor's Hut is missing; cargo held for recovery");
        }

        BlockPos arrival = null;

        // Checks the 9x9x3 box of 243 positions around the hut in iteration order and takes the
        // first spot with a solid floor, no fluid in either block, and a two-block-tall free
        // space.
        for (var p : BlockPos.betweenClosed(
                r.hut().offset(-4, 0, -4),
                r.hut().offset(4, 2, 4))) {

            if (level.getBlockState(p.below())
                    .isFaceSturdy(
                            level,
                            p.below(),
                            Direction.UP) &&
                level.getFluidState(p).isEmpty() &&
                level.getFluidState(p.above()).isEmpty() &&
                level.noCollision(
                        new AABB(p)
                                .expandTowards(0, 1, 0))) {

                // betweenClosed reuses one mutable position, so it must be copied before the loop
                // moves on.
                arrival = p.immutable();
                break;
            }
        }

        if (arrival == null) {
            status(
                    level,
                    r.id(),
                    "Clear a safe entrance at the Surveyor's Hut");

            return;
        }

        var data = SurveySavedData.get(level);
        var inv = hut.getTileEntity().getInventory();
        var batch =
                new SupplyInventoryBatch(
                        Map.of(r.id(), inv));

        // Inserts here are only checked for leftovers; batch::apply below makes them real. Any
        // leftover leaves the cargo untouched and retries on a later tick.
        for (var stack : cargo.samples()) {
            if (!batch.insert(
                    r.id(),
                    stack).isEmpty()) {

                status(
                        level,
                        r.id(),
                        "Make room in the Surveyor's Hut for samples");

                return;
            }
        }

        if (!cargo.tool().isEmpty() &&
            !batch.insert(
                    r.id(),
                    cargo.tool()).isEmpty()) {

            status(
                    level,
                    r.id(),
                    "Make room in the Surveyor's Hut for the tool");

            return;
        }

        if (cargo.count() > 0 ||
            !cargo.tool().isEmpty()) {

            // Moves from the current cargo tag to an empty paid cargo. It writes the tag and
            // checkpoints through the first callback, then applies the batch and saves the hut and
            // colony. It is skipped when nothing is carried.
            new SupplyCheckpoint(
                    tag -> {
                        data.writeCargo(
                                r.id(),
                                tag);

                        data.checkpoint(level);
                    }).commit(
                    cargo.save(
                            level.registryAccess()),
                    new SurveyCargo(
                            true,
                            ItemStack.EMPTY,
                            List.of()).save(
                            level.registryAccess()),
                    batch::apply,
                    () -> {
                        hut.getTileEntity()
                                .setChanged();

                        NativeFoundingCheckpoint.save(
                                level,
                                worker.getColony());
                    });
        }

        ExpeditionTravel.release(
                level,
                worker,
                arrival);

        NativeFoundingCheckpoint.save(
                level,
                worker.getColony());

        data.replace(
                r,
                r.next(
                        SurveyRecord.State.COMPLETE));

        data.checkpoint(level);
        SurveyTickets.release(level, r.id());
        // getOrDefault avoids a null map when this level never created a cursor, for example when
        // a recall happened before scanning.
        CURSORS.getOrDefault(
                        level,
                        new HashMap<>())
                .remove(r.id());

        status(
                level,
                r.id(),
                "Survey complete; samples delivered to hut");
    }

    /**
     * Tickets are released before anything else. find throws if the record is gone. Only an active
     * record not yet in recovery is changed and checkpointed, but the status is always set. A null
     * failure message shows as "null".
     */
    private static void recover(
            ServerLevel level,
            UUID id,
            RuntimeException failure) {

        SurveyTickets.release(
                level,
                id);

        var data = SurveySavedData.get(level);

        var r = data.find(id)
                .orElseThrow();

        if (r.active() &&
            r.state() !=
                SurveyRecord.State.RECOVERY_REQUIRED) {

            data.replace(
                    r,
                    r.next(
                            SurveyRecord.State.RECOVERY_REQUIRED));

            data.checkpoint(level);
        }

        status(
                level,
                id,
                "Recovery required: " +
                        failure.getMessage());
    }

    /**
     * Frees every ticket and drops all in-memory state for the level; saved records are kept.
     */
    public static void unload(
            ServerLevel level) {

        SurveyTickets.releaseAll(level);

        CURSORS.remove(level);
        STATUS.remove(level);
        LAST_TICK.remove(level);
    }
}
