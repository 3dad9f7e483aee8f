/*
 * Moves a colony's founding party of citizens to a new settlement site as a journey that is saved
 * as it goes. review checks the chosen adult citizens and records them as Members. begin, or
 * beginGranted for granted free founders, works out arrival targets and a duration and stores a
 * PREPARED Journey. reconcile is called repeatedly and moves that journey through PREPARED,
 * IN_TRANSIT, ARRIVING and ARRIVED, saving a checkpoint at each step that removes or respawns
 * entities. While a journey is unfinished, blocksEntity reports the party's entity UUIDs as
 * blocked, and the RELEASING thread-local exempts the respawns this class performs itself.
 */
package dev.valralin.remote;

import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.eventbus.events.colony.citizens.CitizenAddedModEvent;
import com.minecolonies.api.util.WorldUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class FoundingTravel {
    private FoundingTravel() {}

    /**
     * PREPARED means no citizen has left yet, IN_TRANSIT means the entities are discarded and the
     * countdown runs, ARRIVING means the countdown is done and respawning has begun, and ARRIVED
     * means every member is back in the world.
     */
    public enum State { PREPARED, IN_TRANSIT, ARRIVING, ARRIVED }

    /**
     * Stores immutable copies of the positions, so a mutable BlockPos passed in cannot later
     * change a saved journey.
     */
    public record Member(int citizenId, UUID entityId, BlockPos departure, Optional<BlockPos> previousHome) {
        public Member {
            entityId = Objects.requireNonNull(entityId);
            departure = departure.immutable();
            previousHome = previousHome.map(BlockPos::immutable);
        }
    }

    public record Journey(List<Member> members, List<BlockPos> targets, State state,
                          int remainingTicks, long lastTick) {
        public Journey {
            members = List.copyOf(members);
            targets = targets.stream().map(BlockPos::immutable).toList();
            state = Objects.requireNonNull(state);
            // A journey has 4 or 5 members and one distinct target per member, paired by list
            // index. Citizen ids and entity UUIDs must not repeat, and the countdown must lie
            // between 0 and 72,000 ticks, which is one hour at 20 ticks per second.
            if (members.size() != 4 && members.size() != 5
                    || targets.size() != members.size()
                    || new HashSet<>(targets).size() != members.size()
                    || members.stream().map(Member::citizenId).distinct().count() != members.size()
                    || members.stream().map(Member::entityId).distinct().count() != members.size()
                    || remainingTicks < 0 || remainingTicks > 72_000 || lastTick < 0) {
                throw new IllegalArgumentException("Invalid founding journey");
            }
            // Arrival states are only valid once the countdown has reached zero.
            if ((state == State.ARRIVING || state == State.ARRIVED) && remainingTicks != 0) {
                throw new IllegalArgumentException("Arrival before journey completion");
            }
        }
    }

    // Entity that this thread is deliberately spawning; spawn blocking lets it through.
    private static final ThreadLocal<UUID> RELEASING = new ThreadLocal<>();

    /**
     * Validates the development's requested party against its owner, its phase and the live
     * colony, and snapshots each citizen. It throws on the first failing check and changes no
     * stored state.
     */
    public static List<Member> review(ServerPlayer actor, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(actor.serverLevel());
        RemoteModels.Development record = data.find(development)
                .orElseThrow(() -> new IllegalArgumentException("Unknown founding proposal"));
        RemoteModels.SiteRequest request = record.draft().request();
        IColony colony = IColonyManager.getInstance()
                .getColonyByDimension(request.colonyId(), actor.level().dimension());
        // The actor must own both the development record and the colony as it stands now.
        if (!actor.getUUID().equals(record.owner()) || colony == null
                || !actor.getUUID().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Only the current colony owner can allocate its founding party");
        }
        if (record.phase() != RemoteModels.Phase.PROPOSED && record.phase() != RemoteModels.Phase.STAGING) {
            throw new IllegalStateException("Founding party is no longer awaiting departure");
        }
        if (request.citizenIds().size() != 4 && request.citizenIds().size() != 5) {
            throw new IllegalArgumentException("Forestry founding needs a Mayor, builder and two foresters");
        }
        var members = new ArrayList<Member>();
        var identities = new HashSet<UUID>();
        for (int id : request.citizenIds()) {
            var citizen = colony.getCitizenManager().getCivilian(id);
            if (citizen == null || citizen.getColony() != colony || citizen.isChild()) {
                throw new IllegalArgumentException("Choose existing adult citizens from this colony");
            }
            // Once founding is managed, each citizen id must still belong to the UUID that was
            // approved. A different citizen that has taken over the same id is rejected.
            if (data.foundingManaged(development)
                    && !citizen.getUUID().equals(data.approvedParty(development).get(id))) {
                throw new IllegalStateException("Original approved founder is missing; replacement requires review");
            }
            if (citizen.getJob() != null || citizen.getWorkBuilding() != null
                    || colony.getTravellingManager().getTravellingTargetFor(id).isPresent()) {
                throw new IllegalArgumentException("Founding citizen is already working or travelling");
            }
            // A citizen already on the roster of another development of the same colony cannot be
            // used again. Developments that are still PROPOSED or are CANCELLED do not count.
            for (var other : data.all()) {
                if (!other.id().equals(development) && other.phase() != RemoteModels.Phase.PROPOSED
                        && other.phase() != RemoteModels.Phase.CANCELLED
                        && other.draft().request().colonyId() == colony.getID()
                        && FoundingRoster.citizenIds(data, other.id()).contains(id)) {
                    throw new IllegalArgumentException("Founding citizen is allocated to another settlement");
                }
            }
            AbstractEntityCitizen entity = citizen.getEntity()
                    .orElseThrow(() -> new IllegalStateException("Founding citizen is not currently available"));
            // The entity must be alive, in the actor's level and in a loaded chunk, and must carry
            // the citizen's UUID. identities.add fails when one person appears twice in the
            // request.
            if (!entity.isAlive() || entity.isRemoved() || entity.level() != actor.level()
                    || !actor.serverLevel().hasChunkAt(entity.blockPosition())
                    || !entity.getUUID().equals(citizen.getUUID())
                    || !identities.add(citizen.getUUID())) {
                throw new IllegalStateException("Founding citizen identity is unavailable or unsafe");
            }
            // The departure is where the entity stands now. The previous home is kept only if the
            // citizen has a home building.
            members.add(new Member(id, citizen.getUUID(), entity.blockPosition(),
                    Optional.ofNullable(citizen.getHomeBuilding()).map(IBuilding::getPosition)));
        }
        return List.copyOf(members);
    }

    /**
     * The party must equal the stored roster exactly, including order, because List.equals
     * compares elements in sequence.
     */
    public static void begin(ServerLevel level, UUID development, List<Integer> party) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development record = data.find(development).orElseThrow();
        if (!FoundingRoster.citizenIds(data, record.id()).equals(party)) {
            throw new IllegalArgumentException("Founding party changed");
        }
        // A journey that already exists makes the call a no-op, so starting twice cannot create a
        // second journey.
        if (data.journey(development).isPresent()) return;
        if (record.phase() != RemoteModels.Phase.STAGING
                || !RemoteTickets.snapshot(level).containsKey(development)) {
            throw new IllegalStateException("Founding site is not active");
        }
        var inventory = data.foundingCargo(development)
                .orElseThrow(() -> new IllegalStateException("Founding supplies not secured"));
        FoundingCargo.load(inventory, level.registryAccess());
        // The owner has to be online because review needs a ServerPlayer to check ownership and
        // level.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(record.owner());
        if (owner == null) throw new IllegalStateException("Owner must be online");
        List<Member> members = review(owner, development);
        BlockPos center = record.draft().request().center();
        List<BlockPos> targets = new ArrayList<>();
        // Targets sit in a row 12 blocks along z from the center, 2 blocks apart: x offsets are
        // -2, 0, 2, 4 for four members and add 6 for a fifth.
        for (int i = 0; i < members.size(); i++) targets.add(center.offset(i * 2 - 2, 0, 12));
        // Each target is checked before anything is stored, so an unsafe site leaves no journey
        // behind.
        for (BlockPos target : targets) {
            if (!safe(level, record.draft().request().colonyId(), target)) {
                throw new IllegalStateException("Founding arrival requires dry supported space");
            }
        }
        // Travel runs at eight blocks per second of straight-line distance from home supply to
        // center, rounded up to whole seconds and clamped to 200 to 72,000 ticks. For example, 400
        // blocks gives 50 seconds, or 1,000 ticks; 40 blocks gives 100 ticks, which is raised to
        // 200.
        int duration = (int) Math.min(72_000, Math.max(200,
                Math.ceil(Math.sqrt(record.draft().request().homeSupply().distSqr(center)) / 8.0) * 20.0));
        data.putJourney(development, new Journey(members, targets, State.PREPARED, duration, level.getGameTime()));
        // The PREPARED journey is checkpointed before reconcile discards any entity.
        data.checkpoint(level);
        reconcile(level, development);
    }

    /**
     * Starts arrival for a free founding once its grant is registered with exactly four receipts
     * that match the roster. The journey is created only on the first call; later calls just
     * reconcile again.
     */
    public static RemoteModels.StepResult beginGranted(ServerLevel level, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development record = data.find(development).orElseThrow();
        if (!FoundingRoster.free(record.draft().request())
                || record.phase() != RemoteModels.Phase.STAGING
                || !RemoteTickets.snapshot(level).containsKey(development)) {
            throw new IllegalStateException("Free founders are not ready for arrival");
        }
        var grant = data.grant(development).orElseThrow();
        if (grant.state() != FoundingGrantJournal.State.REGISTERED
                || grant.receipts().size() != 4
                || !grant.receipts().equals(FoundingRoster.resolve(data, development))) {
            throw new IllegalStateException("Founding grant is incomplete");
        }
        FoundingCargo.load(data.foundingCargo(development).orElseThrow(), level.registryAccess());
        if (data.journey(development).isEmpty()) {
            var members = new ArrayList<Member>();
            var targets = new ArrayList<BlockPos>();
            // Each of the four receipts gets the arrival spot PreparedFounding gives for its
            // index, departs from the home supply, and has no previous home. The countdown is a
            // fixed 200 ticks.
            for (int i = 0; i < 4; i++) {
                var member = grant.receipts().get(i);
                BlockPos target = PreparedFounding.arrival(record.draft(), i);
                if (!safe(level, record.draft().request().colonyId(), target)) {
                    throw new IllegalStateException("Founding arrival needs dry supported space");
                }
                members.add(new Member(member.citizenId(), member.entityId(),
                        record.draft().request().homeSupply(), Optional.empty()));
                targets.add(target);
            }
            data.putJourney(development, new Journey(members, targets, State.PREPARED, 200, level.getGameTime()));
            data.checkpoint(level);
        }
        reconcile(level, development);
        return new RemoteModels.StepResult("Founding settlers arriving", List.of(), true);
    }

    /**
     * Advances at most one stage per call, and the countdown may fall straight through into
     * arrival. It returns quietly while the development is not STAGING or has no active ticket. It
     * throws if colony ownership changed or if any member's citizen id now resolves to a different
     * UUID.
     */
    public static void reconcile(ServerLevel level, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        Journey journey = data.journey(development).orElse(null);
        if (journey == null || journey.state() == State.ARRIVED) return;
        RemoteModels.Development record = data.find(development).orElseThrow();
        if (record.phase() != RemoteModels.Phase.STAGING
                || !RemoteTickets.snapshot(level).containsKey(development)) return;
        IColony colony = IColonyManager.getInstance()
                .getColonyByDimension(record.draft().request().colonyId(), level.dimension());
        if (colony == null || !record.owner().equals(colony.getPermissions().getOwner())) {
            throw new IllegalStateException("Founding colony ownership changed");
        }
        for (Member member : journey.members()) {
            var citizen = colony.getCitizenManager().getCivilian(member.citizenId());
            if (citizen == null || !member.entityId().equals(citizen.getUUID())) {
                throw new IllegalStateException("Original founding citizen missing; recovery required");
            }
        }
        // Sends every member travelling and discards its entity, then saves the colony and records
        // IN_TRANSIT. Arrival is left to later calls.
        if (journey.state() == State.PREPARED) {
            for (int i = 0; i < journey.members().size(); i++) {
                var citizen = colony.getCitizenManager().getCivilian(journey.members().get(i).citizenId());
                colony.getTravellingManager().startTravellingTo(citizen, journey.targets().get(i), Integer.MAX_VALUE);
                citizen.getEntity().ifPresent(Entity::discard);
            }
            NativeFoundingCheckpoint.save(level, colony);
            data.putJourney(development, new Journey(journey.members(), journey.targets(), State.IN_TRANSIT,
                    journey.remainingTicks(), level.getGameTime()));
            data.checkpoint(level);
            return;
        }
        // The countdown drops by 20 only when at least 20 game ticks have passed since lastTick,
        // and never by more than 20 per call. Frequent calls cannot speed it up, and long gaps do
        // not skip ahead. Starting from 200 with calls every tick, it reaches zero after about ten
        // seconds.
        if (journey.remainingTicks() > 0) {
            if (level.getGameTime() - journey.lastTick() < 20) return;
            journey = new Journey(journey.members(), journey.targets(), State.IN_TRANSIT,
                    Math.max(0, journey.remainingTicks() - 20), level.getGameTime());
            data.putJourney(development, journey);
            if (journey.remainingTicks() > 0) return;
        }
        // If any target is unloaded or no longer safe, the call waits without changing anything.
        for (BlockPos target : journey.targets()) {
            if (!WorldUtil.isEntityBlockLoaded(level, target) || !safe(level, colony.getID(), target)) return;
        }
        // ARRIVING is checkpointed once before the first respawn, so a retry resumes arrival
        // rather than restarting the countdown.
        if (journey.state() != State.ARRIVING) {
            journey = new Journey(journey.members(), journey.targets(), State.ARRIVING, 0, level.getGameTime());
            data.putJourney(development, journey);
            data.checkpoint(level);
        }
        // A live entity already standing on its target counts as having arrived on an earlier
        // attempt. One standing anywhere else stops the process.
        for (int i = 0; i < journey.members().size(); i++) {
            Member member = journey.members().get(i);
            var citizen = colony.getCitizenManager().getCivilian(member.citizenId());
            BlockPos target = journey.targets().get(i);
            var live = citizen.getEntity().filter(entity -> entity.isAlive() && !entity.isRemoved());
            if (live.isPresent()) {
                if (!live.get().blockPosition().equals(target)) {
                    throw new IllegalStateException("Founding citizen appeared outside its arrival; recovery required");
                }
                continue;
            }
            // Lets blocksEntity allow exactly this member's spawn; the finally block clears it
            // even when spawning throws.
            RELEASING.set(member.entityId());
            try {
                colony.getTravellingManager().startTravellingTo(citizen, target, 0);
                citizen.updateEntityIfNecessary();
            } finally {
                RELEASING.remove();
            }
            // The respawned entity must be live, must carry the recorded UUID and must fit without
            // collision once it is centred on the target block.
            AbstractEntityCitizen arrived = citizen.getEntity()
                    .filter(entity -> entity.isAlive() && !entity.isRemoved())
                    .orElseThrow(() -> new IllegalStateException(
                            "Native founding arrival did not create original entity"));
            arrived.setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            if (!arrived.getUUID().equals(member.entityId()) || !level.noCollision(arrived)) {
                throw new IllegalStateException("Native founding arrival requires recovery");
            }
            // Only free founders announce the arrival as an initial citizen addition.
            if (FoundingRoster.free(record.draft().request())) {
                IMinecoloniesAPI.getInstance().getEventBus()
                        .post(new CitizenAddedModEvent(citizen, CitizenAddedModEvent.CitizenAddedSource.INITIAL));
            }
        }
        // The colony is saved before ARRIVED is recorded, which lifts the spawn block for the
        // party.
        NativeFoundingCheckpoint.save(level, colony);
        data.putJourney(development, new Journey(journey.members(), journey.targets(), State.ARRIVED, 0,
                level.getGameTime()));
        data.checkpoint(level);
    }

    /**
     * Brings a granted settler to a safe target, either by teleporting its live entity or by
     * respawning it through the travelling manager. It then centres the entity, stops its
     * navigation and closes its travel entry. RELEASING covers the whole sequence, so this
     * citizen's spawn is not blocked.
     */
    static void returnGranted(ServerLevel level, ICitizenData citizen, BlockPos target) {
        if (!safe(level, citizen.getColony().getID(), target)) throw new IllegalStateException("Unsafe return");
        RELEASING.set(citizen.getUUID());
        try {
            var live = citizen.getEntity().filter(entity -> entity.isAlive() && !entity.isRemoved());
            if (live.isPresent()) live.get().teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            else {
                citizen.getColony().getTravellingManager().startTravellingTo(citizen, target, 0);
                citizen.updateEntityIfNecessary();
            }
            AbstractEntityCitizen entity = citizen.getEntity()
                    .filter(found -> found.isAlive() && !found.isRemoved())
                    .orElseThrow(() -> new IllegalStateException("Original settler return not available"));
            entity.setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            entity.getNavigation().stop();
            citizen.getColony().getTravellingManager().finishTravellingFor(citizen.getId());
        } finally {
            RELEASING.remove();
        }
    }

    /**
     * Returns false when the colony's world is not a ServerLevel.
     */
    public static boolean blocksSpawn(ICitizenData citizen) {
        return citizen.getColony().getWorld() instanceof ServerLevel level
                && blocksEntity(level, citizen.getUUID());
    }

    /**
     * Returns false for the UUID this thread is releasing, or when no development data exists yet.
     */
    public static boolean blocksEntity(ServerLevel level, UUID entity) {
        if (entity.equals(RELEASING.get())) return false;
        Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) return false;
        RemoteDevelopmentData data = existing.orElseThrow();
        // A grant receipt stays blocked until its development's journey is ARRIVED, and that
        // includes the time before any journey exists. The exception is a grant that has return
        // targets: then the first returned receipts are free. For example, with receipts A, B, C
        // and D, returned set to 2 and return targets present, A and B are free and C stays
        // blocked.
        for (RemoteModels.Development record : data.all()) {
            if (data.grant(record.id()).isPresent()) {
                FoundingGrantJournal grant = data.grant(record.id()).orElseThrow();
                if (grant.returnTargets().isEmpty()
                        || grant.receipts().stream().limit(grant.returned())
                                .noneMatch(m -> m.entityId().equals(entity))) {
                    if (data.journey(record.id()).filter(j -> j.state() == State.ARRIVED).isEmpty()
                            && grant.receipts().stream().anyMatch(m -> m.entityId().equals(entity))) return true;
                }
            }
        }
        // Journey members that a grant has not returned stay blocked until ARRIVED. After that
        // they stay blocked while their target block is unloaded.
        for (RemoteModels.Development record : data.all()) {
            Journey journey = data.journey(record.id()).orElse(null);
            if (data.grant(record.id()).filter(found -> found.receipts().stream().limit(found.returned())
                    .anyMatch(member -> member.entityId().equals(entity))).isPresent() || journey == null) continue;
            for (int i = 0; i < journey.members().size(); i++) {
                if (journey.members().get(i).entityId().equals(entity)
                        && (journey.state() != State.ARRIVED
                        || !WorldUtil.isEntityBlockLoaded(level, journey.targets().get(i)))) return true;
            }
        }
        return false;
    }

    /**
     * Checks the 3×4×3 block volume from one below to two above the position, which for (10,64,10)
     * means 36 blocks: each must be loaded and free of fluid. The chunk must be claimed by the
     * given colony, the position must be inside the world border, and the block below must have a
     * sturdy top face. A box 0.7 wide and 2 high, centred in the block, must touch nothing.
     */
    static boolean safe(ServerLevel level, int colony, BlockPos pos) {
        for (BlockPos position : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 2, 1))) {
            if (!level.hasChunkAt(position) || !level.getFluidState(position).isEmpty()) return false;
        }
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(pos));
        AABB box = new AABB(pos.getX() + .15, pos.getY(), pos.getZ() + .15,
                pos.getX() + .85, pos.getY() + 2, pos.getZ() + .85);
        return claim != null && claim.getOwningColony() == colony && level.getWorldBorder().isWithinBounds(pos)
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && level.noCollision(box);
    }

    static CompoundTag save(Journey journey) {
        CompoundTag t = new CompoundTag();
        t.putString("state", journey.state().name());
        t.putInt("remaining", journey.remainingTicks());
        t.putLong("tick", journey.lastTick());
        // Members are written in list order with their target inside each entry, so the index
        // pairing survives. home is omitted when there is no previous home.
        ListTag list = new ListTag();
        for (int i = 0; i < journey.members().size(); i++) {
            Member m = journey.members().get(i);
            CompoundTag v = new CompoundTag();
            v.putInt("citizen", m.citizenId());
            v.putUUID("entity", m.entityId());
            v.putLong("departure", m.departure().asLong());
            m.previousHome().ifPresent(p -> v.putLong("home", p.asLong()));
            v.putLong("target", journey.targets().get(i).asLong());
            list.add(v);
        }
        t.put("members", list);
        return t;
    }

    /**
     * Checks the tag types and a positive citizen id; the Journey constructor then enforces every
     * other invariant. An unknown state name makes valueOf throw IllegalArgumentException.
     */
    static Journey load(CompoundTag t) {
        if (!t.contains("state", Tag.TAG_STRING) || !t.contains("remaining", Tag.TAG_INT)
                || !t.contains("tick", Tag.TAG_LONG) || !t.contains("members", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Invalid travel journal");
        }
        ListTag list = t.getList("members", Tag.TAG_COMPOUND);
        if (list.size() != 4 && list.size() != 5) throw new IllegalArgumentException("Invalid travel party");
        var members = new ArrayList<Member>();
        var targets = new ArrayList<BlockPos>();
        for (Tag item : list) {
            CompoundTag v = (CompoundTag) item;
            if (!v.contains("citizen", Tag.TAG_INT) || v.getInt("citizen") <= 0
                    || !v.hasUUID("entity") || !v.contains("departure", Tag.TAG_LONG)
                    || !v.contains("target", Tag.TAG_LONG)
                    || v.contains("home") && !v.contains("home", Tag.TAG_LONG)) {
                throw new IllegalArgumentException("Invalid travel member");
            }
            members.add(new Member(v.getInt("citizen"), v.getUUID("entity"),
                    BlockPos.of(v.getLong("departure")),
                    v.contains("home") ? Optional.of(BlockPos.of(v.getLong("home"))) : Optional.empty()));
            targets.add(BlockPos.of(v.getLong("target")));
        }
        return new Journey(members, targets, State.valueOf(t.getString("state")), t.getInt("remaining"),
                t.getLong("tick"));
    }
}
