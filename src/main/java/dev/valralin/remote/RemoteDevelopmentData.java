/*
 * Keeps, per dimension, every remote development record together with the per-development journals
 * that track its founding, travel, supply custody, governance and building work. Each mutator
 * looks the development up with find, checks the requested change against the record's draft and
 * the journal entry already stored, stores it and marks the data dirty. Most journals accept only
 * forward steps from one stored entry to the next, so a step that was started but not finished
 * stays visible. save flattens each development into one compound. load rebuilds the journals in a
 * fixed order, because later checks read earlier ones, and moves a development with an unfinished
 * step into RECOVERY_NEEDED. get and existing obtain the instance through the level's data storage
 * and install server-driven limits, and checkpoint forces a save and reads the file back to
 * compare it with the expected tag.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;

import dev.valralin.mayor.MayorAppointment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

public final class RemoteDevelopmentData extends SavedData {
    /**
     * Storage name for the level data storage; the same name plus ".dat" under the dimension's
     * "data" folder is the file path rebuilt by existing, get and checkpoint.
     */
    private static final String KEY = "valralin_remote_development";
    /**
     * Written as the "dimension" string in save; load refuses a tag whose string differs from the
     * dimension it is asked to load for.
     */
    private final ResourceKey<Level> dimension;
    /**
     * Insertion order is kept, so all() and save list developments in creation order, and load
     * refills them in saved order. The map is capped at 4096 entries by both create and load.
     */
    private final Map<UUID, RemoteModels.Development> records = new LinkedHashMap<>();
    /**
     * Keyed by development id: putPreparationProgress resolves its operation argument with find,
     * so only ids of existing developments are stored.
     */
    private final Map<UUID, PreparationProgress> preparationProgress = new HashMap<>();

    public Optional<PreparationProgress> preparationProgress(UUID operation) {
        return Optional.ofNullable(preparationProgress.get(operation));
    }

    /**
     * The development and its preparation must exist, and orElseThrow throws for either one
     * missing. Then the identity, custody and step rules below decide whether next may replace the
     * stored entry.
     */
    void putPreparationProgress(UUID operation, PreparationProgress next) {
        var current = find(operation).orElseThrow();
        var plan = current.draft().preparation().orElseThrow().terrain();
        var previous = preparationProgress.get(operation);
        // Identity check: the work must name this site, carry the terrain plan's fingerprint and
        // count exactly the plan's operations, so progress can never be carried over to a
        // different plan.
        if (!next.work().site().equals(operation)
                || !next.work().fingerprint().equals(plan.fingerprint())
                || next.work().total() != plan.operations().size())
            throw new IllegalArgumentException("Preparation journal identity changed");
        // While inventory custody is pending on either the stored entry or the new one, stage and
        // work must stay identical; only the pending flag may change. The camp handoff therefore
        // finishes before any other step.
        if (previous != null && (previous.inventoryPending() || next.inventoryPending())
                && (previous.stage() != next.stage() || !previous.work().equals(next.work())))
            throw new IllegalArgumentException("Camp custody must finish before further work");
        if (previous == null) {
            // The first entry must be a clean start: PLACING stage, cursor 0, no pending work and
            // no pending inventory.
            if (next.inventoryPending() || next.stage() != PreparationProgress.Stage.PLACING
                    || next.work().cursor() != 0 || next.work().pending())
                throw new IllegalArgumentException("Invalid preparation start");
        } else if (next.stage() != previous.stage()) {
            // A stage change must advance by exactly one ordinal and keep the work unchanged, so
            // stages cannot be skipped or reversed, and stage and work never change in the same
            // write.
            if (next.stage().ordinal() != previous.stage().ordinal() + 1
                    || !next.work().equals(previous.work()))
                throw new IllegalArgumentException("Invalid camp transition");
        } else if (!next.work().equals(previous.work())) {
            // Within one stage the work may move by a single step from the stored cursor: complete
            // it if pending, otherwise begin it. For example, a stored cursor of 3 that is not
            // pending accepts only begin(3); any other work value is refused.
            var expected = previous.work().pending()
                    ? previous.work().complete(previous.work().cursor())
                    : previous.work().begin(previous.work().cursor());
            if (!expected.equals(next.work()))
                throw new IllegalArgumentException("Invalid terrain receipt");
        }
        // Writes that keep both stage and work unchanged pass all branches and are stored as they
        // are, for example when only the inventory flag is toggled.
        preparationProgress.put(operation, next);
        setDirty();
    }

    /**
     * Expansion proposals per development, keyed by the plan's operation id; the inner
     * LinkedHashMap keeps submission order, which buildings() and save follow.
     */
    private final Map<UUID, Map<UUID, ExpansionProposal>> expansions = new HashMap<>();

    /**
     * Returns an immutable copy; an unknown or expansion-free development gives an empty map.
     */
    public Map<UUID, ExpansionProposal> expansions(UUID development) {
        return Map.copyOf(expansions.getOrDefault(development, Map.of()));
    }

    /// Returns the original planned buildings followed by every approved expansion.
    public List<RemoteModels.BuildingPlan> buildings(UUID development) {
        // Throws for an unknown development; the original draft buildings come first.
        var plans = new ArrayList<>(find(development).orElseThrow().draft().buildings());
        // Only APPROVED proposals are appended. validateConstruction checks against this list, so
        // construction may target an approved expansion but not a proposed or rejected one.
        expansions(development).values().stream()
                .filter(ExpansionProposal::approved)
                .map(ExpansionProposal::plan)
                .forEach(plans::add);
        return List.copyOf(plans);
    }

    void putExpansion(UUID development, ExpansionProposal next) {
        // Validation runs before any state check, so every stored state, including rejected ones,
        // keeps satisfying the authority, overlap and claim rules.
        var record = find(development).orElseThrow();
        validateExpansion(record, next);
        var queue = expansions.computeIfAbsent(development, ignored -> new LinkedHashMap<>());
        var previous = queue.get(next.plan().operationId());
        if (previous == null) {
            // A new operation id must start as PROPOSED, and only three ids may ever exist per
            // development. Entries are never removed here, so rejected ones still count: with
            // three entries in any state, a fourth id is refused. load also reads at most three.
            if (next.state() != ExpansionProposal.State.PROPOSED || queue.size() >= 3)
                throw new IllegalArgumentException("Expansion review limit reached");
        } else if (previous.state() == ExpansionProposal.State.REJECTED
                && next.state() == ExpansionProposal.State.PROPOSED) {
            if (next.revision() != ExpansionProposal.renewedRevision(previous))
                throw new IllegalArgumentException("Stale replacement review");
        } else {
            // Any other change keeps plan and cost fixed and must equal exactly what the previous
            // proposal produces for the requested state, so a caller cannot set fields that next()
            // would not set itself.
            if (!previous.plan().equals(next.plan()) || !previous.cost().equals(next.cost())
                    || !previous.next(next.state()).equals(next))
                throw new IllegalArgumentException("Expansion review changed");
        }
        queue.put(next.plan().operationId(), next);
        setDirty();
    }

    /**
     * The rules that every expansion must satisfy, both when stored and when loaded.
     */
    private void validateExpansion(RemoteModels.Development record, ExpansionProposal proposal) {
        var plan = proposal.plan();
        // Expansion authority needs managed founding, a completed starter delivery, and an upgrade
        // volume that lies entirely inside the request's allowed area.
        if (!foundingManaged(record.id())
                || starterDelivery(record.id()).filter(FoundingSupplies.Delivery::complete).isEmpty()
                || !RemoteModels.contains(record.draft().request().allowedArea(), plan.upgradeVolume()))
            throw new IllegalArgumentException("Expansion has no founding authority");
        // The expansion may neither reuse an original building's operation id nor intersect any
        // original building's volume.
        for (var approved : record.draft().buildings())
            if (approved.operationId().equals(plan.operationId())
                    || approved.upgradeVolume().intersects(plan.upgradeVolume()))
                throw new IllegalArgumentException("Expansion overlaps original building");
        // The expansion must not intersect any other stored proposal, whatever its state. The
        // entry with the same operation id is skipped, so updating or resubmitting a proposal does
        // not collide with itself.
        for (var existing : expansions(record.id()).values())
            if (!existing.plan().operationId().equals(plan.operationId())
                    && existing.plan().upgradeVolume().intersects(plan.upgradeVolume()))
                throw new IllegalArgumentException("Expansion overlaps another review");
        var volume = plan.upgradeVolume();
        // Shifting right by four turns a block coordinate into its chunk coordinate, rounding down
        // for negatives too. For example, minX -5 to maxX 20 covers chunk columns -1 to 1, and
        // every covered chunk must be in the draft's claimed set.
        for (int x = volume.minX() >> 4; x <= volume.maxX() >> 4; x++)
            for (int z = volume.minZ() >> 4; z <= volume.maxZ() >> 4; z++)
                if (!record.draft().chunks().contains(new ChunkPos(x, z)))
                    throw new IllegalArgumentException("Expansion exceeds approved claims");
    }

    /**
     * Construction journal per development, keyed by entry operation id in insertion order.
     */
    private final Map<UUID, Map<UUID, ConstructionJournal.Entry>> construction = new HashMap<>();

    public Map<UUID, ConstructionJournal.Entry> construction(UUID development) {
        return Map.copyOf(construction.getOrDefault(development, Map.of()));
    }

    void putConstruction(UUID development, ConstructionJournal.Entry entry) {
        var record = find(development).orElseThrow();
        // Approval is checked first, so a write for an unknown building or an over-level target is
        // refused before any journal state is compared.
        validateConstruction(record, entry);
        var queue = construction.computeIfAbsent(development, ignored -> new LinkedHashMap<>());
        var previous = queue.get(entry.operation());
        // Because && binds tighter than ||, this reads as follows. A first entry must be INTENT. A
        // later entry may not move to an earlier state, and a stored nativeOrder of 0 may be
        // replaced by any value, while a nonzero one must stay the same. Writing the same state
        // again is allowed.
        if (previous == null && entry.state() != ConstructionJournal.State.INTENT
                || previous != null && (entry.state().ordinal() < previous.state().ordinal()
                || previous.nativeOrder() != 0 && previous.nativeOrder() != entry.nativeOrder()))
            throw new IllegalStateException("Invalid construction journal transition");
        queue.put(entry.operation(), entry);
        setDirty();
    }

    private void validateConstruction(RemoteModels.Development record, ConstructionJournal.Entry entry) {
        // Target level must not exceed the request's maxBuildingLevel (maxLevel 3 refuses target
        // 4). The building must come from buildings(), so approved expansions qualify, and
        // founding must be managed with a completed starter delivery.
        if (!foundingManaged(record.id()) || entry.target() > record.draft().request().maxBuildingLevel()
                || buildings(record.id()).stream().noneMatch(plan -> plan.operationId().equals(entry.building()))
                || starterDelivery(record.id()).filter(FoundingSupplies.Delivery::complete).isEmpty())
            throw new IllegalArgumentException("Unapproved construction operation");
    }

    /**
     * Running per-item totals handed over during warehouse-first founding construction; each
     * stored value is an immutable map.
     */
    private final Map<UUID, Map<RemoteModels.ItemKey, Integer>> bootstrapSpent = new HashMap<>();
    /**
     * Developments with a handoff begun but not yet finished; at most one handoff per development
     * is open at a time.
     */
    private final Set<UUID> bootstrapPending = new HashSet<>();

    public Map<RemoteModels.ItemKey, Integer> bootstrapSpent(UUID development) {
        return Map.copyOf(bootstrapSpent.getOrDefault(development, Map.of()));
    }

    public boolean bootstrapPending(UUID development) {
        return bootstrapPending.contains(development);
    }

    void beginBootstrapHandoff(UUID development, RemoteModels.ItemKey item, int quantity) {
        // A second handoff cannot start while one is open. Quantity must be positive and the
        // development must be warehouse-first; find throws for an unknown id.
        if (bootstrapPending(development) || quantity <= 0 || !FoundingConstructionSupplies.warehouseFirst(
                find(development).orElseThrow()))
            throw new IllegalStateException("Invalid founding construction custody");
        var totals = new HashMap<>(bootstrapSpent(development));
        // Math::addExact throws on int overflow before the put, so the stored totals stay
        // unchanged then. For example, 5 already spent plus a quantity of 3 records 8.
        totals.merge(item, quantity, Math::addExact);
        bootstrapSpent.put(development, Map.copyOf(totals));
        bootstrapPending.add(development);
        setDirty();
    }

    void finishBootstrapHandoff(UUID development) {
        // remove returns false when no handoff is open, which turns an unmatched finish into an
        // error.
        if (!bootstrapPending.remove(development))
            throw new IllegalStateException("No pending founding handoff");
        setDirty();
    }

    /**
     * Survey cursors are stored only once advanceSurvey hands out a candidate; survey() supplies a
     * (0, 0) cursor before that.
     */
    private final Map<UUID, SurveyCursor> surveys = new HashMap<>();
    /**
     * A key present means the claim journal was started; its set holds the chunks confirmed so
     * far.
     */
    private final Map<UUID, Set<ChunkPos>> claimed = new HashMap<>();
    /**
     * Cargo snapshots, copied on the way in and out so callers cannot change the stored tag.
     */
    private final Map<UUID, CompoundTag> foundingCargo = new HashMap<>();
    private final Map<UUID, FoundingTravel.Journey> journeys = new HashMap<>();
    /**
     * Anchor receipts per development, keyed by building operation id.
     */
    private final Map<UUID, Map<UUID, FoundingPlacement.Receipt>> anchors = new HashMap<>();
    private final Set<UUID> managedFounding = new HashSet<>();
    /**
     * Approved citizen id to entity UUID per development, stored as immutable maps.
     */
    private final Map<UUID, Map<Integer, UUID>> approvedParties = new HashMap<>();
    private final Map<UUID, List<FoundingRoster.Member>> founderRosters = new HashMap<>();
    private final Map<UUID, FoundingGrantJournal> grants = new HashMap<>();

    /// Grant journal for free founding; legacy developments have none.
    public Optional<FoundingGrantJournal> grant(UUID development) {
        return Optional.ofNullable(grants.get(development));
    }

    void putGrant(UUID developmentId, FoundingGrantJournal next) {
        // Grants exist only for free founding, and the journal's production role must match the
        // role derived from the request.
        if (!FoundingRoster.free(find(developmentId).orElseThrow().draft().request()))
            throw new IllegalArgumentException("Legacy grant forbidden");
        if (next.productionRole() != FoundingRoster.productionRole(
                find(developmentId).orElseThrow().draft().request()))
            throw new IllegalArgumentException("Grant policy changed");
        var previous = grants.get(developmentId);
        // The returned count may only grow, and once return targets are recorded they stay fixed.
        if (previous != null && (next.returned() < previous.returned()
                || !previous.returnTargets().isEmpty()
                && !previous.returnTargets().equals(next.returnTargets())))
            throw new IllegalArgumentException("Return journal cannot reset");
        // The first write must be RESERVED. Later writes keep the original citizens, cannot undo
        // consumption, may only append receipts, and cannot leave RECOVERY_REQUIRED. For example,
        // stored receipts [a, b] accept [a, b, c] but refuse [a] or [b, a, c].
        if (previous == null ? next.state() != FoundingGrantJournal.State.RESERVED
                : !next.originalCitizens().equals(previous.originalCitizens())
                || previous.consumed() && !next.consumed()
                || next.receipts().size() < previous.receipts().size()
                || !next.receipts().subList(0, previous.receipts().size()).equals(previous.receipts())
                || previous.state() == FoundingGrantJournal.State.RECOVERY_REQUIRED
                && next.state() != previous.state())
            throw new IllegalArgumentException("Grant receipt cannot be changed or reset");
        grants.put(developmentId, next);
        setDirty();
    }

    void enableFreeFounding(UUID developmentId) {
        // Requires a PROPOSED development and a grant already stored through putGrant. Unlike
        // enableFounding, no party is recorded here; putFounderRoster supplies it.
        if (find(developmentId).orElseThrow().phase() != RemoteModels.Phase.PROPOSED
                || grant(developmentId).isEmpty())
            throw new IllegalArgumentException("Grant not reserved");
        managedFounding.add(developmentId);
        setDirty();
    }

    public List<FoundingRoster.Member> founderRoster(UUID development) {
        // Returns the stored list itself, or an empty list when no roster is recorded.
        return founderRosters.getOrDefault(development, List.of());
    }

    void putFounderRoster(UUID development, List<FoundingRoster.Member> members) {
        // Free founding only. The roster returned by FoundingRoster.validate, after the policy
        // check, is what is compared and stored.
        if (!FoundingRoster.free(find(development).orElseThrow().draft().request()))
            throw new IllegalArgumentException("Legacy founding cannot grant citizens");
        var roster = FoundingRoster.validate(members);
        FoundingRoster.validatePolicy(find(development).orElseThrow().draft().request(), roster);
        var previous = founderRosters.get(development);
        // Once stored, the roster cannot change; putting an identical roster again is accepted.
        if (previous != null && !previous.equals(roster))
            throw new IllegalArgumentException("Founder identities cannot change");
        founderRosters.put(development, roster);
        // The approved party is rebuilt from the roster and replaces any party stored earlier, so
        // later party and mayor checks see the roster's citizen-to-entity pairs.
        var party = new HashMap<Integer, UUID>();
        roster.forEach(member -> party.put(member.citizenId(), member.entityId()));
        approvedParties.put(development, Map.copyOf(party));
        setDirty();
    }

    /**
     * Starter supply delivery per development; putStarterDelivery allows one incomplete record
     * followed by one complete record.
     */
    private final Map<UUID, FoundingSupplies.Delivery> starterDeliveries = new HashMap<>();
    /**
     * Also set by putMayor and removeMayor, so it separates "never decided" from "decided, no
     * mayor".
     */
    private final Set<UUID> mayorInitialized = new HashSet<>();

    /// Whether a Mayor decision (appointment or removal) has been recorded for this development.
    public boolean mayorInitialized(UUID development) {
        return mayorInitialized.contains(development);
    }

    /**
     * Current appointment per development; removeMayor drops it while keeping the development
     * marked as initialized.
     */
    private final Map<UUID, MayorAppointment> mayors = new HashMap<>();

    public Optional<MayorAppointment> mayor(UUID development) {
        return Optional.ofNullable(mayors.get(development));
    }

    /// Records the Mayor appointment; repeating the same appointment is allowed, replacing it is not.
    public void putMayor(UUID development, MayorAppointment appointment) {
        // Validation comes first, so a mismatched appointment is refused even when it would equal
        // the stored one.
        validateMayor(find(development).orElseThrow(), appointment);
        var previous = mayors.get(development);
        if (previous != null && !previous.equals(appointment))
            throw new IllegalArgumentException("Mayor already appointed");
        mayors.put(development, appointment);
        mayorInitialized.add(development);
        setDirty();
    }

    public void removeMayor(UUID development) {
        // No appointment needs to exist. After a removal the previous entry is gone, so a later
        // putMayor may appoint someone new.
        mayors.remove(development);
        mayorInitialized.add(development);
        setDirty();
    }

    private void validateMayor(RemoteModels.Development record, MayorAppointment appointment) {
        // The appointee must be the roster's mayor id, its entity must match the approved party,
        // and its station must be the anchor of an original "builder" building (expansions are not
        // searched). Founding must be managed and the starter delivery complete.
        if (!foundingManaged(record.id()) || appointment.citizenId() != FoundingRoster.mayorId(this, record.id())
                || !appointment.entityId().equals(approvedParty(record.id()).get(appointment.citizenId()))
                || record.draft().buildings().stream()
                .noneMatch(plan -> plan.role().equals("builder") && plan.anchor().equals(appointment.station()))
                || starterDelivery(record.id()).filter(FoundingSupplies.Delivery::complete).isEmpty())
            throw new IllegalArgumentException("Invalid approved Mayor appointment");
    }

    public Optional<FoundingSupplies.Delivery> starterDelivery(UUID development) {
        return Optional.ofNullable(starterDeliveries.get(development));
    }

    /// Records the starter supply delivery after the founders arrived: first as incomplete,
    /// then once as complete with the same spent items.
    void putStarterDelivery(UUID development, FoundingSupplies.Delivery next) {
        // Requires STAGING and an ARRIVED journey; orElseThrow throws when no journey exists.
        if (find(development).orElseThrow().phase() != RemoteModels.Phase.STAGING
                || journey(development).orElseThrow().state() != FoundingTravel.State.ARRIVED)
            throw new IllegalStateException("No arrived founders for starter delivery");
        // The delivery profile must equal the survey origin's profile, so two empty values also
        // match.
        if (!next.profile().equals(find(development).orElseThrow().draft()
                .request().surveyOrigin().map(SurveyOrigin::profile)))
            throw new IllegalArgumentException("Starter profile changed");
        var previous = starterDeliveries.get(development);
        // First write must be incomplete. The second must be complete with the same spent items,
        // and nothing may be written after a complete delivery.
        if (previous == null ? next.complete()
                : previous.complete() || !next.complete()
                || !previous.spent().equals(next.spent()))
            throw new IllegalStateException("Invalid starter delivery transition");
        starterDeliveries.put(development, next);
        setDirty();
    }

    public Map<Integer, UUID> approvedParty(UUID development) {
        // Immutable copy; empty when no party has been approved.
        return Map.copyOf(approvedParties.getOrDefault(development, Map.of()));
    }

    /// Refund stage per development: 0 none, 1 pending, 2 refunded.
    private final Map<UUID, Integer> refunds = new HashMap<>();
    /**
     * Read by validateActivation. It starts from the constructor's supplier (defaults unless
     * given), and get and existing replace it with the server's limits.
     */
    private Supplier<RemoteLimits> limits;

    public boolean foundingRefunded(UUID development) {
        return refunds.getOrDefault(development, 0) == 2;
    }

    boolean refundPending(UUID development) {
        return refunds.getOrDefault(development, 0) == 1;
    }

    void refundStage(UUID development, int next) {
        // Refunds happen only in STAGING with cargo recorded, before any anchor receipt or journey
        // exists. The stage must rise by exactly one and stay at most 2: from 1 the only valid
        // next is 2, and 3 is refused.
        if (find(development).orElseThrow().phase() != RemoteModels.Phase.STAGING
                || !foundingCargo.containsKey(development) || !anchorReceipts(development).isEmpty()
                || journeys.containsKey(development) || next != refunds.getOrDefault(development, 0) + 1
                || next > 2)
            throw new IllegalStateException("Invalid founding refund transition");
        refunds.put(development, next);
        setDirty();
    }

    public boolean foundingManaged(UUID development) {
        return managedFounding.contains(development);
    }

    void enableFounding(UUID development, List<FoundingTravel.Member> members) {
        // Founding may be enabled only while the development is still PROPOSED.
        var record = find(development).orElseThrow();
        if (record.phase() != RemoteModels.Phase.PROPOSED)
            throw new IllegalStateException("Founding requires proposal approval");
        var party = new HashMap<Integer, UUID>();
        // The map's put returns the previous entity for a repeated citizen id, which catches
        // duplicate citizens.
        for (var member : members)
            if (party.put(member.citizenId(), member.entityId()) != null)
                throw new IllegalArgumentException("Duplicate approved citizen");
        validateParty(record, party);
        // A party stored earlier, for instance by putFounderRoster, may be confirmed but not
        // replaced.
        if (approvedParties.containsKey(development)
                && !approvedParty(development).equals(party))
            throw new IllegalArgumentException("Approved party identity changed");
        approvedParties.put(development, Map.copyOf(party));
        managedFounding.add(development);
        setDirty();
    }

    private void validateParty(RemoteModels.Development record, Map<Integer, UUID> party) {
        // Free founding needs the stored roster to hold exactly four citizens and to equal the
        // party, so putFounderRoster must run first. Legacy founding needs the citizen ids to
        // match the request's ids and each entity UUID to appear once.
        if (FoundingRoster.free(record.draft().request())) {
            var expected = new HashMap<Integer, UUID>();
            founderRoster(record.id()).forEach(member ->
                    expected.put(member.citizenId(), member.entityId()));
            if (expected.size() != 4 || !expected.equals(party))
                throw new IllegalArgumentException("Invalid free founding identity");
        } else if (!party.keySet().equals(new HashSet<>(record.draft().request().citizenIds()))
                || new HashSet<>(party.values()).size() != party.size())
            throw new IllegalArgumentException("Invalid approved original party");
    }

    public Map<UUID, FoundingPlacement.Receipt> anchorReceipts(UUID development) {
        // Immutable copy; empty when no receipt exists.
        return Map.copyOf(anchors.getOrDefault(development, Map.of()));
    }

    void putAnchorReceipt(UUID development, FoundingPlacement.Receipt next) {
        // Receipts are accepted only in STAGING, and only for an original draft building, not an
        // expansion.
        var record = find(development).orElseThrow();
        if (record.phase() != RemoteModels.Phase.STAGING
                || record.draft().buildings().stream().noneMatch(plan -> plan.operationId().equals(next.operation())))
            throw new IllegalArgumentException("Unapproved anchor receipt");
        // Plain HashMap, so receipt order in save follows hash iteration rather than arrival.
        var current = anchors.computeIfAbsent(development, ignored -> new HashMap<>());
        var previous = current.get(next.operation());
        // Same two-step rule as starter deliveries: an incomplete receipt first, then a single
        // complete one with identical spent items.
        if (previous == null ? next.complete() : previous.complete() || !next.complete()
                || !previous.spent().equals(next.spent()))
            throw new IllegalStateException("Invalid anchor receipt transition");
        current.put(next.operation(), next);
        setDirty();
    }

    /// Next survey candidate index and the earliest tick at which it may be handed out.
    public record SurveyCursor(int index, long nextTick) {
        /**
         * Index range 0 to 256 inclusive matches the ordinal bound in advanceSurvey, which can
         * raise the index to at most 256.
         */
        public SurveyCursor {
            if (index < 0 || index > 256 || nextTick < 0)
                throw new IllegalArgumentException("Invalid survey cursor");
        }
    }

    public RemoteDevelopmentData(ResourceKey<Level> dimension) {
        // Uses default limits; get and existing later swap in server limits.
        this(dimension, RemoteLimits::defaults);
    }

    public RemoteDevelopmentData(ResourceKey<Level> dimension, Supplier<RemoteLimits> limits) {
        this.dimension = Objects.requireNonNull(dimension);
        this.limits = Objects.requireNonNull(limits);
    }

    /// Returns the saved data only if it already exists, without creating it; fails if a saved
    /// file exists but could not be read.
    public static Optional<RemoteDevelopmentData> existing(ServerLevel level) {
        // The creation supplier throws, so this lookup never creates data; the loader reads with
        // this level's dimension.
        var data = level.getDataStorage().get(new SavedData.Factory<>(
                () -> { throw new IllegalStateException("Not a creation path"); },
                (tag, registries) -> load(tag, registries, level.dimension())), KEY);
        // A null result with the file present means the file failed to load. Reporting that
        // instead of empty prevents a caller from starting fresh over unread data.
        if (data == null) {
            var file = DimensionType.getStorageFolder(
                            level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                    .resolve("data").resolve(KEY + ".dat");
            if (Files.exists(file))
                throw new IllegalStateException("Remote authority is unreadable; preserve for recovery");
            return Optional.empty();
        }
        // load builds the instance with default limits, so each lookup installs the server-driven
        // supplier before returning.
        data.limits = () -> RemoteLimits.forServer(level.getServer());
        return Optional.of(data);
    }

    public static RemoteDevelopmentData get(ServerLevel level) {
        // The creation supplier runs only when storage holds no instance. If the file exists at
        // that point, loading it failed, and an empty instance would later be saved over it, so
        // creation is refused.
        var data = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> {
            var file = DimensionType.getStorageFolder(
                            level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                    .resolve("data").resolve(KEY + ".dat");
            if (Files.exists(file)) throw new IllegalStateException(
                    "Remote authority could not be read; preserve for recovery: " + file);
            return new RemoteDevelopmentData(level.dimension());
        }, (tag, registries) -> load(tag, registries, level.dimension())), KEY);
        data.limits = () -> RemoteLimits.forServer(level.getServer());
        return data;
    }

    public Optional<RemoteModels.Development> find(UUID id) {
        return Optional.ofNullable(records.get(id));
    }

    public List<RemoteModels.Development> all() {
        // Immutable snapshot in creation order.
        return List.copyOf(records.values());
    }

    public Optional<FoundingTravel.Journey> journey(UUID development) {
        return Optional.ofNullable(journeys.get(development));
    }

    /// A journey starts prepared and then advances one state at a time with the same party and targets.
    void putJourney(UUID development, FoundingTravel.Journey next) {
        var record = find(development).orElseThrow();
        // Validation runs before the transition check, so party and target rules hold for every
        // stored state.
        validateJourney(record, next);
        var previous = journeys.get(development);
        if (previous == null && next.state() != FoundingTravel.State.PREPARED)
            throw new IllegalStateException("Journey requires prepared intent");
        // Members and targets are fixed for the whole journey. The state may repeat or advance by
        // one ordinal, and remaining ticks may not increase: from PREPARED, writing the state two
        // steps later is refused.
        if (previous != null && (!previous.members().equals(next.members())
                || !previous.targets().equals(next.targets())
                || next.state().ordinal() < previous.state().ordinal()
                || next.state().ordinal() > previous.state().ordinal() + 1
                || next.remainingTicks() > previous.remainingTicks()))
            throw new IllegalStateException("Invalid journey transition");
        journeys.put(development, next);
        setDirty();
    }

    private void validateJourney(RemoteModels.Development record, FoundingTravel.Journey next) {
        // Travel is possible only after claiming. Member citizen ids must equal
        // FoundingRoster.citizenIds as a list, so order matters as well as content.
        if (record.phase() == RemoteModels.Phase.PROPOSED
                || record.phase() == RemoteModels.Phase.CLAIMING
                || !FoundingRoster.citizenIds(this, record.id()).equals(next.members().stream()
                        .map(FoundingTravel.Member::citizenId).toList()))
            throw new IllegalArgumentException("Travel party differs from approved development");
        for (var target : next.targets())
            if (!record.draft().request().allowedArea().isInside(target)
                    || !record.draft().chunks().contains(new ChunkPos(target)))
                throw new IllegalArgumentException("Travel outside approved footprint");
    }

    public Optional<CompoundTag> foundingCargo(UUID development) {
        // Returns a copy so that callers cannot change the journal in place.
        return Optional.ofNullable(foundingCargo.get(development)).map(CompoundTag::copy);
    }

    /// Records founding cargo in two steps: first with a pending handoff, then the pending
    /// snapshot itself. Each step is checkpointed and rolled back if saving fails.
    void storeFoundingCargo(ServerLevel level, UUID development, CompoundTag cargo) {
        // Throws for an unknown development; cargo is accepted only during STAGING.
        var record = find(development).orElseThrow();
        if (record.phase() != RemoteModels.Phase.STAGING)
            throw new IllegalStateException("Founding cargo is not awaiting withdrawal");
        validateFoundingCargo(development, cargo, level.registryAccess());
        var previous = foundingCargo.get(development);
        // First store must carry a "pending" compound. The second store must equal that pending
        // compound exactly. After that the stored tag has no "pending", so any further store is
        // refused.
        if (previous == null && !cargo.contains("pending"))
            throw new IllegalStateException("Founding withdrawal must first record pending custody");
        if (previous != null && (!previous.contains("pending")
                || !previous.getCompound("pending").equals(cargo)))
            throw new IllegalStateException("Founding cargo cannot be overwritten or replayed");
        // The stored copy is then persisted by checkpoint before returning.
        foundingCargo.put(development, cargo.copy());
        try { checkpoint(level); }
        catch (RuntimeException failure) {
            // If the checkpoint fails, the previous state is restored and marked dirty again so a
            // later save writes the restored value, and the failure is rethrown.
            if (previous == null) foundingCargo.remove(development);
            else foundingCargo.put(development, previous);
            setDirty();
            throw failure;
        }
    }

    private static void validateFoundingCargo(UUID development, CompoundTag cargo,
            HolderLookup.Provider registries) {
        // The outer cargo is loaded without its "pending" entry, and it must belong to the
        // operation derived from this development.
        var recorded = cargo.copy();
        recorded.remove("pending");
        var load = FoundingCargo.load(recorded, registries);
        if (!load.operation().equals(FoundingCargo.operationFor(development)))
            throw new IllegalArgumentException("Founding custody belongs to a different operation");
        if (cargo.contains("pending")) {
            require(cargo, "pending", Tag.TAG_COMPOUND);
            var pendingLoad = FoundingCargo.load(cargo.getCompound("pending"), registries);
            // With a handoff pending, the outer cargo must hold no items while the pending one
            // holds some, and both must name the same operation and source. The pending snapshot
            // therefore carries everything the handoff moves.
            if (!load.items().isEmpty() || pendingLoad.items().isEmpty()
                    || !load.operation().equals(pendingLoad.operation())
                    || !load.source().equals(pendingLoad.source()))
                throw new IllegalArgumentException("Invalid founding handoff journal");
        }
    }

    public boolean hasClaimJournal(UUID development) {
        // True from beginClaims onward, even before any chunk is confirmed.
        return claimed.containsKey(development);
    }

    public Set<ChunkPos> confirmedClaims(UUID development) {
        return Set.copyOf(claimed.getOrDefault(development, Set.of()));
    }

    public void beginClaims(UUID development) {
        var record = find(development).orElseThrow();
        // The journal can be started once, and only in CLAIMING.
        if (record.phase() != RemoteModels.Phase.CLAIMING || claimed.containsKey(development))
            throw new IllegalArgumentException("Invalid claim journal start");
        claimed.put(development, new HashSet<>());
        setDirty();
    }

    public void confirmClaim(UUID development, ChunkPos position) {
        // Only chunks of the draft can be confirmed; the phase is not checked here. Confirming the
        // same chunk again leaves the set unchanged.
        if (!claimed.containsKey(development) || !find(development).orElseThrow()
                .draft().chunks().contains(position))
            throw new IllegalArgumentException("Claim outside journal");
        claimed.get(development).add(position);
        setDirty();
    }

    /// Saves this data immediately and verifies that the written file matches it.
    public void checkpoint(ServerLevel level) {
        // The storage must hold this very instance, compared by identity; a detached copy would
        // not be what storage writes, so reading the file back could not confirm it.
        if (level.getDataStorage().get(new SavedData.Factory<>(() -> {
                    throw new IllegalStateException("Missing remote data");
                }, (tag, registries) -> load(tag, registries, level.dimension())), KEY) != this)
            throw new IllegalStateException("Detached remote state cannot checkpoint");
        // The expected tag is built before saving and later compared with the "data" compound of
        // the file.
        var expected = save(new CompoundTag(), level.registryAccess());
        // Storage writes only dirty data, so marking dirty ensures this instance is included.
        setDirty();
        level.getDataStorage().save();
        // Storage save may hand the write to an IO worker; waiting makes sure the file is complete
        // before it is read back.
        IOUtilities.waitUntilIOWorkerComplete();
        var file = DimensionType.getStorageFolder(
                level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("data").resolve(KEY + ".dat");
        try {
            // Reads the compressed file with a 32 MiB accounting limit; any IO failure is reported
            // as a failed save.
            var persisted = NbtIo.readCompressed(
                    file, NbtAccounter.create(32L * 1024 * 1024));
            if (!persisted.getCompound("data").equals(expected))
                throw new IllegalStateException("Remote journal save verification failed");
        } catch (IOException error) {
            throw new IllegalStateException("Remote journal could not be saved", error);
        }
    }

    public SurveyCursor survey(UUID development) {
        // Unknown developments are refused; a development with no cursor yet gets index 0 at tick
        // 0.
        if (!records.containsKey(development))
            throw new IllegalArgumentException("Missing survey proposal");
        return surveys.getOrDefault(development, new SurveyCursor(0, 0));
    }

    /// Hands out the next survey candidate index if one remains and its tick has come, then
    /// schedules the following one 20 ticks later.
    public OptionalInt advanceSurvey(UUID development, long tick, int ordinal) {
        // ordinal is the number of candidates available, up to 256. Capping tick at Long.MAX_VALUE
        // - 20 keeps tick + 20 from overflowing.
        if (ordinal < 0 || ordinal > 256
                || tick < 0 || tick > Long.MAX_VALUE - 20)
            throw new IllegalArgumentException("Invalid survey bounds");
        var record = find(development).orElseThrow(
                () -> new IllegalArgumentException("Missing survey proposal"));
        var cursor = survey(development);
        // Nothing is handed out outside PROPOSED, when all candidates are used, or before the
        // scheduled tick. From cursor (0, 0) with ordinal 5, tick 100 returns 0 and stores (1,
        // 120); tick 110 then returns empty and tick 120 returns 1.
        if (record.phase() != RemoteModels.Phase.PROPOSED || cursor.index() >= ordinal ||
                tick < cursor.nextTick()) return OptionalInt.empty();
        surveys.put(development, new SurveyCursor(cursor.index() + 1, tick + 20));
        setDirty();
        return OptionalInt.of(cursor.index());
    }

    public void create(RemoteModels.Development development) {
        // New records must be PROPOSED at revision 0; transitions then raise the revision.
        if (development.phase() != RemoteModels.Phase.PROPOSED || development.revision() != 0)
            throw new IllegalArgumentException("New development must be an unapproved proposal");
        if (records.containsKey(development.id()))
            throw new IllegalArgumentException("Duplicate development");
        // The 4096 cap matches the list limit in load, so stored data can always be read back.
        if (records.size() >= 4096)
            throw new IllegalArgumentException("Remote proposal storage full");
        records.put(development.id(), development);
        setDirty();
    }

    public void discardUnapproved(UUID id) {
        var record = find(id).orElseThrow();
        // Discarding is refused once any step has touched founding, claims, cargo, anchors, travel
        // or construction, or once a transition has raised the revision.
        if (record.phase() != RemoteModels.Phase.PROPOSED || record.revision() != 0
                || foundingManaged(id) || hasClaimJournal(id)
                || foundingCargo(id).isPresent() || !anchorReceipts(id).isEmpty()
                || journey(id).isPresent() || !construction(id).isEmpty())
            throw new IllegalArgumentException("Preserve a founding operation with authority or native effects");
        // Only the record and its survey cursor are removed here.
        records.remove(id);
        surveys.remove(id);
        setDirty();
    }

    /// Records an expansion approval or rejection; an approval also moves the development
    /// to BUILDING under the expected revision.
    void decideExpansion(UUID developmentId, long revision, ExpansionProposal next) {
        // Only final decisions are accepted here; proposals go through putExpansion alone.
        if (next.state() != ExpansionProposal.State.APPROVED
                && next.state() != ExpansionProposal.State.REJECTED)
            throw new IllegalArgumentException("Not an expansion decision");
        // The phase transition is checked before putExpansion but stored only after it succeeds,
        // so a refused expansion leaves phase and revision untouched. checkedTransition refuses a
        // development already in BUILDING, so approving requires another phase first. A rejection
        // changes neither phase nor revision.
        RemoteModels.Development authorized = null;
        if (next.state() == ExpansionProposal.State.APPROVED)
            authorized = checkedTransition(developmentId, revision,
                    RemoteModels.Phase.BUILDING);
        putExpansion(developmentId, next);
        if (authorized != null) records.put(developmentId, authorized);
        setDirty();
    }

    public RemoteModels.Development transition(UUID id, long expected, RemoteModels.Phase phase) {
        // Stores and returns the new record with its revision raised by one.
        var next = checkedTransition(id, expected, phase);
        records.put(id, next);
        setDirty();
        return next;
    }

    private RemoteModels.Development checkedTransition(
            UUID id, long expected, RemoteModels.Phase phase) {
        var current = records.get(id);
        // Revision works as an optimistic check: with stored revision 4, expected 4 moves on to
        // revision 5, while expected 3 throws.
        if (current == null || current.revision() != expected)
            throw new IllegalArgumentException("Stale or missing development");
        Objects.requireNonNull(phase);
        // CANCELLED is terminal, PROPOSED can never be re-entered, and moving to the same phase
        // counts as invalid.
        if (current.phase() == RemoteModels.Phase.CANCELLED
                || phase == RemoteModels.Phase.PROPOSED
                || current.phase() == phase) {
            throw new IllegalArgumentException("Invalid phase transition");
        }
        // A proposal can only move to CLAIMING or to CANCELLED.
        if (current.phase() == RemoteModels.Phase.PROPOSED
                && phase != RemoteModels.Phase.CLAIMING
                && phase != RemoteModels.Phase.CANCELLED)
            throw new IllegalArgumentException("Proposal must be approved before activation");
        var next = new RemoteModels.Development(id, current.owner(), current.draft(),
                current.mode(), phase, Math.addExact(current.revision(), 1));
        // Cancelling, pausing and recovery skip the activation checks, so a development can always
        // be stopped even when limits have tightened.
        if (phase != RemoteModels.Phase.CANCELLED && phase != RemoteModels.Phase.PAUSED
                && phase != RemoteModels.Phase.RECOVERY_NEEDED) validateActivation(next);
        return next;
    }

    private void validateActivation(RemoteModels.Development next) {
        // Limits are read on each call, so the current server values apply.
        var applied = limits.get();
        if (!next.draft().blockers().isEmpty())
            throw new IllegalArgumentException("Unresolved site blockers");
        if (next.draft().chunks().size() > applied.chunks())
            throw new IllegalArgumentException("Remote footprint exceeds server limit");
        // Counts start at one for the development itself; developing adds one more only if its new
        // phase is a developing one.
        int active = 1;
        int developing = developing(next.phase()) ? 1 : 0;
        for (var other : records.values()) {
            // Only other approved developments compete; proposals and cancelled ones are skipped.
            if (other.id().equals(next.id()) || !approved(other.phase())) continue;
            if (!Collections.disjoint(other.draft().chunks(), next.draft().chunks()))
                throw new IllegalArgumentException("Remote footprints overlap");
            // Citizen overlap only matters within the same colony.
            if (other.draft().request().colonyId() == next.draft().request().colonyId()
                    && sameCitizen(other.id(), next.id()))
                throw new IllegalArgumentException("Citizen already allocated remotely");
            // For example, an owner with two other approved developments, one in STAGING, moving
            // this one to CLAIMING gives active 3 and developing 2, which fails if the developing
            // limit is 1.
            if (other.owner().equals(next.owner())) {
                active++;
                if (developing(other.phase())) developing++;
            }
        }
        if (active > applied.active() || developing > applied.developing())
            throw new IllegalArgumentException("Owner remote settlement limit reached");
    }

    /// Compares founder entity ids when both rosters are known, otherwise citizen ids.
    private boolean sameCitizen(UUID first, UUID second) {
        // When either roster is unresolved, sameCitizen falls back to comparing citizen ids;
        // otherwise it compares founder entity UUIDs.
        var firstRoster = FoundingRoster.resolve(this, first);
        var secondRoster = FoundingRoster.resolve(this, second);
        if (firstRoster.isEmpty() || secondRoster.isEmpty())
            return !Collections.disjoint(FoundingRoster.citizenIds(this, first),
                    FoundingRoster.citizenIds(this, second));
        return firstRoster.stream().anyMatch(one ->
                secondRoster.stream().anyMatch(two -> one.entityId().equals(two.entityId())));
    }

    private static boolean approved(RemoteModels.Phase phase) {
        // Approved means anything past proposal that is not cancelled, which includes PAUSED and
        // RECOVERY_NEEDED.
        return phase != RemoteModels.Phase.PROPOSED && phase != RemoteModels.Phase.CANCELLED;
    }

    private static boolean developing(RemoteModels.Phase phase) {
        // These phases count toward the developing limit; other approved phases count only toward
        // the active limit.
        return phase == RemoteModels.Phase.CLAIMING || phase == RemoteModels.Phase.STAGING
                || phase == RemoteModels.Phase.BUILDING
                || phase == RemoteModels.Phase.RECOVERY_NEEDED
                || phase == RemoteModels.Phase.PAUSED;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Schema 1 is the only version load accepts.
        tag.putInt("schema", 1);
        tag.putString("dimension", dimension.location().toString());
        ListTag list = new ListTag();
        for (var record : records.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("id", record.id());
            value.putUUID("owner", record.owner());
            value.putString("mode", record.mode().name());
            value.putString("phase", record.phase().name());
            value.putLong("revision", record.revision());
            // Boolean flags are written even when false, because load requires some of them, such
            // as claimsStarted and bootstrapPending.
            value.putBoolean("managedFounding", foundingManaged(record.id()));
            preparationProgress(record.id()).ifPresent(progress ->
                    value.put("preparationProgress", progress.save()));
            record.draft().request().surveyOrigin().ifPresent(origin ->
                    value.put("surveyOrigin", origin.save()));
            // The policy is written only for free founding; load's readPolicy treats its absence
            // as LEGACY_SELECTED.
            if (FoundingRoster.free(record.draft().request()))
                value.putString("foundingPolicy", record.draft().request().foundingPolicy().name());
            if (founderRosters.containsKey(record.id()))
                value.put("founderRoster", FoundingRoster.save(founderRoster(record.id())));
            if (grants.containsKey(record.id()))
                value.put("founderGrant", grants.get(record.id()).save());
            var party = new ListTag();
            approvedParty(record.id()).forEach((citizen, entity) -> {
                var member = new CompoundTag();
                member.putInt("citizen", citizen);
                member.putUUID("entity", entity);
                party.add(member);
            });
            value.put("approvedParty", party);
            // 0 is written when no refund has started, which load accepts as no refund.
            value.putInt("refund", refunds.getOrDefault(record.id(), 0));
            if (starterDeliveries.containsKey(record.id())) {
                var delivery = starterDeliveries.get(record.id());
                var deliveryTag = new CompoundTag();
                deliveryTag.putBoolean("complete", delivery.complete());
                delivery.profile().ifPresent(profile -> deliveryTag.put("profile", profile.save()));
                deliveryTag.put("spent", budget(delivery.spent(), registries));
                value.put("starterDelivery", deliveryTag);
            }
            value.putBoolean("mayorInitialized", mayorInitialized(record.id()));
            if (mayors.containsKey(record.id())) {
                var mayor = mayors.get(record.id());
                var mayorTag = new CompoundTag();
                mayorTag.putInt("citizen", mayor.citizenId());
                mayorTag.putUUID("entity", mayor.entityId());
                // The station is stored as a packed block position and read back with BlockPos.of.
                mayorTag.putLong("station", mayor.station().asLong());
                value.put("mayorAppointment", mayorTag);
            }
            // Always written, as an empty list when nothing has been spent, together with the
            // pending flag that load requires alongside it.
            value.put("bootstrapSpent", budget(bootstrapSpent(record.id()), registries));
            value.putBoolean("bootstrapPending", bootstrapPending(record.id()));
            var additions = new ListTag();
            for (var addition : expansions(record.id()).values())
                additions.add(addition.save(registries));
            value.put("expansions", additions);
            var builds = new ListTag();
            for (var entry : construction(record.id()).values()) {
                var buildTag = new CompoundTag();
                buildTag.putUUID("building", entry.building());
                buildTag.putInt("target", entry.target());
                buildTag.putString("state", entry.state().name());
                buildTag.putInt("order", entry.nativeOrder());
                builds.add(buildTag);
            }
            value.put("construction", builds);
            // Never-advanced developments save the default cursor, and load stores one for every
            // development.
            var cursor = survey(record.id());
            value.putInt("surveyIndex", cursor.index());
            value.putLong("surveyNextTick", cursor.nextTick());
            value.putBoolean("claimsStarted", claimed.containsKey(record.id()));
            // Packed chunk positions are sorted so the array does not depend on hash-set iteration
            // order.
            value.putLongArray("confirmedClaims", confirmedClaims(record.id()).stream()
                    .mapToLong(ChunkPos::toLong).sorted().toArray());
            if (foundingCargo.containsKey(record.id()))
                value.put("foundingCargo", foundingCargo.get(record.id()).copy());
            if (journeys.containsKey(record.id()))
                value.put("journey", FoundingTravel.save(journeys.get(record.id())));
            var anchorReceipts = new ListTag();
            for (var receipt : anchorReceipts(record.id()).values()) {
                var receiptTag = new CompoundTag();
                receiptTag.putUUID("operation", receipt.operation());
                receiptTag.putBoolean("complete", receipt.complete());
                receiptTag.put("spent", budget(receipt.spent(), registries));
                anchorReceipts.add(receiptTag);
            }
            value.put("anchors", anchorReceipts);
            // The prepared site is optional; load reads it back only when the key is present.
            var preparation = record.draft().preparation();
            preparation.ifPresent(prepared -> value.put("preparation", prepared.save()));
            var draft = record.draft();
            var request = draft.request();
            // Request fields are flattened into the development compound; load rebuilds the
            // SiteRequest from these keys.
            value.putInt("colony", request.colonyId());
            value.putString("name", request.name());
            value.putLong("center", request.center().asLong());
            value.putLong("homeSupply", request.homeSupply().asLong());
            value.putIntArray("area", box(request.allowedArea()));
            value.putIntArray("citizens", request.citizenIds());
            value.putInt("mayor", request.mayorId());
            value.putInt("maxLevel", request.maxBuildingLevel());
            value.put("allowances", budget(request.budget().allowances(), registries));
            value.put("reserves", budget(request.budget().homeReserves(), registries));
            // Sorted for the same reason as confirmedClaims.
            value.putLongArray("chunks", draft.chunks().stream().mapToLong(ChunkPos::toLong)
                    .sorted().toArray());
            value.putString("fingerprint", draft.fingerprint());
            var blockers = new ListTag();
            draft.blockers().forEach(blocker -> blockers.add(StringTag.valueOf(blocker)));
            value.put("blockers", blockers);
            var buildings = new ListTag();
            for (var building : draft.buildings()) {
                var buildingTag = new CompoundTag();
                buildingTag.putUUID("operation", building.operationId());
                buildingTag.putString("role", building.role());
                buildingTag.putLong("anchor", building.anchor().asLong());
                buildingTag.putString("pack", building.pack());
                buildingTag.putString("blueprint", building.blueprint());
                buildingTag.putString("hash", building.hash());
                // The enum name is read back with RotationMirror.valueOf.
                buildingTag.putString("transform", building.transform().name());
                buildingTag.putIntArray("volume", box(building.upgradeVolume()));
                buildingTag.putInt("level", building.targetLevel());
                buildings.add(buildingTag);
            }
            value.put("buildings", buildings);
            list.add(value);
        }
        tag.put("developments", list);
        return tag;
    }

    public static RemoteDevelopmentData load(CompoundTag tag, HolderLookup.Provider registries,
                                             ResourceKey<Level> dimension) {
        // Both fields are type-checked before being compared, because CompoundTag getters return
        // defaults for missing or mistyped keys.
        require(tag, "schema", Tag.TAG_INT);
        require(tag, "dimension", Tag.TAG_STRING);
        if (tag.getInt("schema") != 1
                || !tag.getString("dimension").equals(dimension.location().toString())) {
            throw new IllegalArgumentException("Unsupported remote schema or dimension");
        }
        // At most 4096 developments, matching create's cap.
        var list = list(tag, "developments", Tag.TAG_COMPOUND, 4096);
        // Built with default limits; get and existing install the server supplier afterwards.
        var result = new RemoteDevelopmentData(dimension);
        // Set when any development is forced into RECOVERY_NEEDED; it becomes the dirty flag so
        // the changed phase is saved back.
        boolean interrupted = false;
        for (var element : list) {
            CompoundTag value = (CompoundTag) element;
            var id = uuid(value, "id");
            var owner = uuid(value, "owner");
            // Mandatory fields are type-checked up front so the getters below cannot quietly read
            // defaults.
            strings(value, "mode", "phase", "name", "fingerprint");
            ints(value, "colony", "mayor", "maxLevel", "surveyIndex");
            longs(value, "revision", "center", "homeSupply", "surveyNextTick");
            require(value, "area", Tag.TAG_INT_ARRAY);
            require(value, "citizens", Tag.TAG_INT_ARRAY);
            require(value, "chunks", Tag.TAG_LONG_ARRAY);
            var request = new RemoteModels.SiteRequest(
                    value.getInt("colony"), value.getString("name"),
                    BlockPos.of(value.getLong("center")), readBox(value.getIntArray("area")),
                    BlockPos.of(value.getLong("homeSupply")),
                    Arrays.stream(value.getIntArray("citizens")).boxed().toList(),
                    value.getInt("mayor"), value.getInt("maxLevel"),
                    new RemoteModels.Budget(readBudget(value, "allowances", registries),
                            readBudget(value, "reserves", registries)),
                    readPolicy(value), readSurveyOrigin(value));
            var chunks = new HashSet<ChunkPos>();
            // Each packed long is one chunk; a repeat means the tag was not produced by save's
            // set, so it is refused.
            for (long packed : value.getLongArray("chunks"))
                if (!chunks.add(new ChunkPos(packed)))
                    throw new IllegalArgumentException("Duplicate remote chunk");
            var blockers = new ArrayList<String>();
            // At most 64 blockers and, below, at most 32 buildings per development.
            for (var blocker : list(value, "blockers", Tag.TAG_STRING, 64))
                blockers.add(blocker.getAsString());
            var buildings = new ArrayList<RemoteModels.BuildingPlan>();
            for (var building : list(value, "buildings", Tag.TAG_COMPOUND, 32)) {
                CompoundTag plan = (CompoundTag) building;
                strings(plan, "role", "pack", "blueprint", "hash", "transform");
                longs(plan, "anchor");
                ints(plan, "level");
                require(plan, "volume", Tag.TAG_INT_ARRAY);
                buildings.add(new RemoteModels.BuildingPlan(uuid(plan, "operation"),
                        plan.getString("role"), BlockPos.of(plan.getLong("anchor")),
                        plan.getString("pack"), plan.getString("blueprint"),
                        plan.getString("hash"),
                        RotationMirror.valueOf(
                                plan.getString("transform")),
                        readBox(plan.getIntArray("volume")),
                        plan.getInt("level")));
            }
            var record = new RemoteModels.Development(id, owner,
                    new RemoteModels.SiteDraft(id, request, chunks, buildings,
                            value.getString("fingerprint"), blockers,
                            value.contains("preparation")
                                    ? Optional.of(PreparedSite.load(value.getCompound("preparation")))
                                    : Optional.empty()),
                    RemoteModels.Mode.valueOf(value.getString("mode")),
                    RemoteModels.Phase.valueOf(value.getString("phase")),
                    value.getLong("revision"));
            // Duplicate development ids are refused.
            if (result.records.putIfAbsent(id, record) != null)
                throw new IllegalArgumentException("Duplicate remote development");
            // Progress requires a preparation, because orElseThrow throws without one, and it
            // faces the same identity check as putPreparationProgress.
            if (value.contains("preparationProgress")) {
                var progress = PreparationProgress.load(value.getCompound("preparationProgress"));
                var plan = record.draft().preparation().orElseThrow().terrain();
                if (!progress.work().site().equals(id)
                        || !progress.work().fingerprint().equals(plan.fingerprint())
                        || progress.work().total() != plan.operations().size())
                    throw new IllegalArgumentException("Invalid saved preparation authority");
                result.preparationProgress.put(id, progress);
                // An uncertain step forces recovery unless the development is already cancelled or
                // recovering. Every later recovery write also uses the saved record's revision
                // plus one, so several triggers still raise the revision only once.
                if (progress.uncertain() && record.phase() != RemoteModels.Phase.CANCELLED
                        && record.phase() != RemoteModels.Phase.RECOVERY_NEEDED) {
                    result.records.put(id, new RemoteModels.Development(id, owner, record.draft(),
                            record.mode(), RemoteModels.Phase.RECOVERY_NEEDED, record.revision() + 1));
                    interrupted = true;
                }
            }
            if (value.contains("founderGrant")) {
                require(value, "founderGrant", Tag.TAG_COMPOUND);
                // A grant is accepted only for free founding with an unchanged production role.
                if (!FoundingRoster.free(request))
                    throw new IllegalArgumentException("Legacy grant journal");
                var grant = FoundingGrantJournal.load(value.getCompound("founderGrant"));
                if (grant.productionRole() != FoundingRoster.productionRole(request))
                    throw new IllegalArgumentException("Saved grant policy changed");
                result.grants.put(id, grant);
            }
            if (value.contains("founderRoster")) {
                // The roster is loaded before the approved party because validateParty compares
                // the party with it.
                if (!FoundingRoster.free(request))
                    throw new IllegalArgumentException("Legacy grant roster");
                var roster = FoundingRoster.load(value);
                FoundingRoster.validatePolicy(request, roster);
                result.founderRosters.put(id, roster);
            }
            if (value.contains("managedFounding")) {
                // Read only when present; a missing key means founding is not managed.
                require(value, "managedFounding", Tag.TAG_BYTE);
                if (value.getBoolean("managedFounding")) result.managedFounding.add(id);
            }
            if (value.contains("approvedParty")) {
                var party = new HashMap<Integer, UUID>();
                for (var memberTag : list(value, "approvedParty", Tag.TAG_COMPOUND, 32)) {
                    CompoundTag member = (CompoundTag) memberTag;
                    require(member, "citizen", Tag.TAG_INT);
                    // A repeated citizen id within the saved party is refused.
                    if (party.put(member.getInt("citizen"), uuid(member, "entity")) != null)
                        throw new IllegalArgumentException("Duplicate approved citizen");
                }
                // An empty party list is not stored and not validated.
                if (!party.isEmpty()) {
                    result.validateParty(record, party);
                    result.approvedParties.put(id, Map.copyOf(party));
                }
            }
            // Managed founding without a party is valid only for free founding with a grant, which
            // is the state enableFreeFounding leaves.
            if (result.foundingManaged(id) && result.approvedParty(id).isEmpty()
                    && (!FoundingRoster.free(request) || result.grant(id).isEmpty()))
                throw new IllegalArgumentException("Managed founding lacks original party identity");
            if (result.grant(id).isPresent()) {
                var stored = result.grant(id).orElseThrow();
                // A stored roster must equal the grant's receipts.
                if (!result.founderRoster(id).isEmpty()
                        && !result.founderRoster(id).equals(stored.receipts()))
                    throw new IllegalArgumentException("Grant and roster disagree");
                // An open intent or RECOVERY_REQUIRED replaces the grant with its recovery form
                // and, unless the development is cancelled, forces recovery.
                if (stored.intent().isPresent()
                        || stored.state() == FoundingGrantJournal.State.RECOVERY_REQUIRED) {
                    result.grants.put(id, stored.recovery());
                    if (record.phase() != RemoteModels.Phase.CANCELLED) {
                        result.records.put(id, new RemoteModels.Development(record.id(), record.owner(),
                                record.draft(), record.mode(), RemoteModels.Phase.RECOVERY_NEEDED,
                                Math.addExact(record.revision(), 1)));
                        interrupted = true;
                    }
                }
            }
            // The SurveyCursor constructor rejects an out-of-range index or a negative tick.
            result.surveys.put(id, new SurveyCursor(value.getInt("surveyIndex"),
                    value.getLong("surveyNextTick")));
            require(value, "claimsStarted", Tag.TAG_BYTE);
            require(value, "confirmedClaims", Tag.TAG_LONG_ARRAY);
            var confirmed = new HashSet<ChunkPos>();
            for (long packed : value.getLongArray("confirmedClaims"))
                if (!confirmed.add(new ChunkPos(packed)))
                    throw new IllegalArgumentException("Duplicate confirmed claim");
            // Confirmed chunks must belong to the draft, confirmations need a started journal, and
            // a PROPOSED development cannot have started claims.
            if (!chunks.containsAll(confirmed)
                    || !value.getBoolean("claimsStarted") && !confirmed.isEmpty()
                    || value.getBoolean("claimsStarted") && record.phase() == RemoteModels.Phase.PROPOSED)
                throw new IllegalArgumentException("Invalid claim journal");
            if (value.getBoolean("claimsStarted")) result.claimed.put(id, confirmed);
            if (value.contains("foundingCargo")) {
                require(value, "foundingCargo", Tag.TAG_COMPOUND);
                var cargo = value.getCompound("foundingCargo");
                validateFoundingCargo(id, cargo, registries);
                // Cargo needs a started claim journal and a phase past CLAIMING, in the same way
                // storeFoundingCargo requires STAGING.
                if (!result.claimed.containsKey(id) || record.phase() == RemoteModels.Phase.PROPOSED
                        || record.phase() == RemoteModels.Phase.CLAIMING)
                    throw new IllegalArgumentException("Founding cargo without approved staging");
                result.foundingCargo.put(id, cargo.copy());
            }
            if (value.contains("journey")) {
                require(value, "journey", Tag.TAG_COMPOUND);
                var journey = FoundingTravel.load(value.getCompound("journey"));
                result.validateJourney(record, journey);
                // Travel requires cargo already secured, which is why cargo loads before the
                // journey.
                if (!result.foundingCargo.containsKey(id))
                    throw new IllegalArgumentException("Travel without secured cargo");
                FoundingCargo.load(result.foundingCargo.get(id), registries);
                result.journeys.put(id, journey);
            }
            if (value.contains("anchors")) {
                for (var receiptTag : list(value, "anchors", Tag.TAG_COMPOUND, 32)) {
                    CompoundTag receipt = (CompoundTag) receiptTag;
                    require(receipt, "complete", Tag.TAG_BYTE);
                    var anchor = new FoundingPlacement.Receipt(uuid(receipt, "operation"),
                            readBudget(receipt, "spent", registries), receipt.getBoolean("complete"));
                    // Each paid anchor must name an original building and needs cargo; duplicate
                    // operations are refused.
                    if (buildings.stream().noneMatch(plan -> plan.operationId().equals(anchor.operation()))
                            || !result.foundingCargo.containsKey(id))
                        throw new IllegalArgumentException("Unapproved paid anchor");
                    if (result.anchors.computeIfAbsent(id, ignored -> new HashMap<>())
                            .putIfAbsent(anchor.operation(), anchor) != null)
                        throw new IllegalArgumentException("Duplicate anchor receipt");
                }
            }
            if (value.contains("starterDelivery")) {
                require(value, "starterDelivery", Tag.TAG_COMPOUND);
                var starter = value.getCompound("starterDelivery");
                require(starter, "complete", Tag.TAG_BYTE);
                // A starter delivery needs an arrived journey and the same profile as the survey
                // origin.
                if (result.journey(id).isEmpty() || result.journey(id).orElseThrow().state()
                        != FoundingTravel.State.ARRIVED)
                    throw new IllegalArgumentException("Starter delivery without arrival");
                java.util.Optional<ProductionProfile> profile = starter.contains("profile")
                        ? java.util.Optional.of(ProductionProfile.load(starter.getCompound("profile")))
                        : java.util.Optional.empty();
                if (!profile.equals(request.surveyOrigin().map(SurveyOrigin::profile)))
                    throw new IllegalArgumentException("Saved starter profile changed");
                result.starterDeliveries.put(id, new FoundingSupplies.Delivery(
                        readBudget(starter, "spent", registries), starter.getBoolean("complete"),
                        profile));
            }
            if (value.contains("mayorAppointment")) {
                require(value, "mayorAppointment", Tag.TAG_COMPOUND);
                var saved = value.getCompound("mayorAppointment");
                ints(saved, "citizen");
                longs(saved, "station");
                var executive = new MayorAppointment(saved.getInt("citizen"),
                        uuid(saved, "entity"), BlockPos.of(saved.getLong("station")));
                // validateMayor reads managed founding, the party and the starter delivery, all
                // loaded above, and an appointment also marks the decision as made.
                result.validateMayor(record, executive);
                result.mayors.put(id, executive);
                result.mayorInitialized.add(id);
            }
            if (value.contains("mayorInitialized")) {
                require(value, "mayorInitialized", Tag.TAG_BYTE);
                if (value.getBoolean("mayorInitialized")) result.mayorInitialized.add(id);
            }
            if (value.contains("expansions")) {
                // At most three proposals, the same limit putExpansion applies.
                for (var additionTag : list(value, "expansions", Tag.TAG_COMPOUND, 3)) {
                    var addition = ExpansionProposal.load((CompoundTag) additionTag, registries);
                    result.validateExpansion(record, addition);
                    if (result.expansions.computeIfAbsent(id, ignored -> new LinkedHashMap<>())
                            .putIfAbsent(addition.plan().operationId(), addition) != null)
                        throw new IllegalArgumentException("Duplicate expansion");
                    // A proposal saved while PLACING was interrupted mid-placement, so the
                    // development is forced into recovery.
                    if (addition.state() == ExpansionProposal.State.PLACING) {
                        result.records.put(id, new RemoteModels.Development(record.id(), record.owner(),
                                record.draft(), record.mode(), RemoteModels.Phase.RECOVERY_NEEDED,
                                Math.addExact(record.revision(), 1)));
                        interrupted = true;
                    }
                }
            }
            if (value.contains("construction")) {
                // Up to 160 entries. validateConstruction reads buildings(), so the expansions
                // loaded just above are already counted as targets.
                for (var entryTag : list(value, "construction", Tag.TAG_COMPOUND, 160)) {
                    CompoundTag entry = (CompoundTag) entryTag;
                    ints(entry, "target", "order");
                    strings(entry, "state");
                    var loaded = new ConstructionJournal.Entry(uuid(entry, "building"),
                            entry.getInt("target"), ConstructionJournal.State.valueOf(
                            entry.getString("state")), entry.getInt("order"));
                    result.validateConstruction(record, loaded);
                    if (result.construction.computeIfAbsent(id, ignored -> new LinkedHashMap<>())
                            .putIfAbsent(loaded.operation(), loaded) != null)
                        throw new IllegalArgumentException("Duplicate construction operation");
                    // INTENT or RECOVERY entries stand for unconfirmed native work and force
                    // recovery.
                    if (loaded.state() == ConstructionJournal.State.INTENT
                            || loaded.state() == ConstructionJournal.State.RECOVERY) {
                        result.records.put(id, new RemoteModels.Development(record.id(), record.owner(),
                                record.draft(), record.mode(), RemoteModels.Phase.RECOVERY_NEEDED,
                                Math.addExact(record.revision(), 1)));
                        interrupted = true;
                    }
                }
            }
            // Spending is checked against cargo custody. Anchors and a starter delivery both imply
            // cargo through the checks above, so the cargo lookup is present here.
            if (!result.anchorReceipts(id).isEmpty() || result.starterDelivery(id).isPresent()) {
                var remaining = new HashMap<>(FoundingCargo.load(result.foundingCargo.get(id),
                        registries).items());
                for (var receipt : result.anchorReceipts(id).values())
                    for (var spent : receipt.spent().entrySet()) {
                        // Anchor spending is subtracted first, then starter spending, and any
                        // negative balance is refused. For example, 10 in cargo minus 6 for
                        // anchors leaves 4, so a starter spend of 5 fails.
                        int next = remaining.getOrDefault(spent.getKey(), 0) - spent.getValue();
                        if (next < 0)
                            throw new IllegalArgumentException("Paid anchors exceed custody");
                        remaining.put(spent.getKey(), next);
                    }
                for (var spent : result.starterDelivery(id).map(FoundingSupplies.Delivery::spent)
                        .orElse(Map.of()).entrySet()) {
                    int next = remaining.getOrDefault(spent.getKey(), 0) - spent.getValue();
                    if (next < 0)
                        throw new IllegalArgumentException("Starter supplies exceed custody");
                    remaining.put(spent.getKey(), next);
                }
            }
            if (value.contains("bootstrapSpent")) {
                var spent = readBudget(value, "bootstrapSpent", registries);
                require(value, "bootstrapPending", Tag.TAG_BYTE);
                // Non-empty bootstrap spending is valid only for warehouse-first developments.
                if (!spent.isEmpty() && !FoundingConstructionSupplies.warehouseFirst(record))
                    throw new IllegalArgumentException("Unexpected warehouse bootstrap spending");
                var current = new HashMap<RemoteModels.ItemKey, Integer>();
                if (result.foundingCargo.containsKey(id))
                    current.putAll(FoundingCargo.load(result.foundingCargo.get(id),
                            registries).items());
                for (var anchor : result.anchorReceipts(id).values())
                    anchor.spent().forEach((item, quantity) ->
                            current.merge(item, -quantity, Integer::sum));
                result.starterDelivery(id).ifPresent(starterCustody -> starterCustody.spent().forEach(
                        (item, quantity) -> current.merge(item, -quantity, Integer::sum)));
                // Each bootstrap total must lie between 0 and what is left after anchors and
                // starter. With 10 in cargo and 6 spent on anchors, a total of 5 is refused.
                for (var entry : spent.entrySet())
                    if (entry.getValue() < 0
                            || entry.getValue() > current.getOrDefault(entry.getKey(), 0))
                        throw new IllegalArgumentException("Bootstrap spending exceeds custody");
                result.bootstrapSpent.put(id, spent);
                // A handoff saved as open was interrupted, so the development is forced into
                // recovery.
                if (value.getBoolean("bootstrapPending")) {
                    result.bootstrapPending.add(id);
                    result.records.put(id, new RemoteModels.Development(record.id(), record.owner(),
                            record.draft(), record.mode(), RemoteModels.Phase.RECOVERY_NEEDED,
                            Math.addExact(record.revision(), 1)));
                    interrupted = true;
                }
            }
            if (value.contains("refund")) {
                require(value, "refund", Tag.TAG_INT);
                int refund = value.getInt("refund");
                if (refund < 0 || refund > 2) throw new IllegalArgumentException("Invalid refund state");
                if (refund > 0) {
                    // A started refund has the same preconditions as refundStage: cargo present,
                    // no anchor receipts and no journey.
                    if (!result.foundingCargo.containsKey(id) || !result.anchorReceipts(id).isEmpty()
                            || result.journeys.containsKey(id))
                        throw new IllegalArgumentException("Refund conflicts with native founding effects");
                    FoundingCargo.load(result.foundingCargo.get(id), registries);
                    result.refunds.put(id, refund);
                }
            }
            // This test reads the saved phase. A STAGING development with an incomplete starter
            // delivery, a pending refund, a pending cargo handoff or an incomplete anchor receipt
            // is forced into recovery.
            if (record.phase() == RemoteModels.Phase.STAGING
                    && (result.starterDelivery(id).filter(delivery -> !delivery.complete()).isPresent()
                    || result.refundPending(id)
                    || result.foundingCargo.containsKey(id)
                    && result.foundingCargo.get(id).contains("pending")
                    || result.anchorReceipts(id).values().stream()
                    .anyMatch(receipt -> !receipt.complete()))) {
                result.records.put(id, new RemoteModels.Development(record.id(), record.owner(),
                        record.draft(), record.mode(), RemoteModels.Phase.RECOVERY_NEEDED,
                        Math.addExact(record.revision(), 1)));
                interrupted = true;
            }
        }
        // Once all records are in, approved developments that are not recovering or paused are
        // checked again for footprints, citizens and limits. The check runs against the default
        // limits this instance was built with.
        for (var record : result.records.values())
            if (approved(record.phase()) && record.phase() != RemoteModels.Phase.RECOVERY_NEEDED
                    && record.phase() != RemoteModels.Phase.PAUSED)
                result.validateActivation(record);
        result.setDirty(interrupted);
        return result;
    }

    private static ListTag budget(Map<RemoteModels.ItemKey, Integer> values,
                                  HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var entry : values.entrySet()) {
            var value = new CompoundTag();
            // The stack is saved with the registries; its quantity is stored separately, so
            // readBudget expects a count of 1.
            value.put("item", entry.getKey().stack().save(registries));
            value.putInt("quantity", entry.getValue());
            list.add(value);
        }
        return list;
    }

    private static Map<RemoteModels.ItemKey, Integer> readBudget(
            CompoundTag tag, String key, HolderLookup.Provider registries) {
        var result = new LinkedHashMap<RemoteModels.ItemKey, Integer>();
        // Reads at most 128 entries in saved order. A stack whose count is not 1 or an item that
        // repeats is refused; quantities are not range-checked here.
        for (var element : list(tag, key, Tag.TAG_COMPOUND, 128)) {
            CompoundTag value = (CompoundTag) element;
            require(value, "item", Tag.TAG_COMPOUND);
            ints(value, "quantity");
            var stack = ItemStack.parse(registries, value.getCompound("item"))
                    .orElseThrow(() -> new IllegalArgumentException("Invalid budget item"));
            if (stack.getCount() != 1
                    || result.put(new RemoteModels.ItemKey(stack),
                    value.getInt("quantity")) != null)
                throw new IllegalArgumentException("Duplicate or non-normalized budget item");
        }
        return result;
    }

    private static Optional<SurveyOrigin> readSurveyOrigin(CompoundTag tag) {
        // An absent origin is allowed and reads as empty.
        if (!tag.contains("surveyOrigin")) return Optional.empty();
        require(tag, "surveyOrigin", Tag.TAG_COMPOUND);
        return Optional.of(SurveyOrigin.load(tag.getCompound("surveyOrigin")));
    }

    private static FoundingRoster.Policy readPolicy(CompoundTag tag) {
        if (!tag.contains("foundingPolicy")) return FoundingRoster.Policy.LEGACY_SELECTED;
        require(tag, "foundingPolicy", Tag.TAG_STRING);
        return FoundingRoster.Policy.valueOf(tag.getString("foundingPolicy"));
    }

    private static UUID uuid(CompoundTag tag, String key) {
        // hasUUID tests for the int-array form that putUUID writes.
        if (!tag.hasUUID(key)) throw new IllegalArgumentException("Invalid remote UUID: " + key);
        return tag.getUUID(key);
    }

    private static void require(CompoundTag tag, String key, int type) {
        // contains with a type id refuses both a missing key and a key holding another tag type.
        if (!tag.contains(key, type))
            throw new IllegalArgumentException("Missing or invalid remote field: " + key);
    }

    private static void strings(CompoundTag tag, String... keys) {
        for (var key : keys) require(tag, key, Tag.TAG_STRING);
    }

    private static void ints(CompoundTag tag, String... keys) {
        for (var key : keys) require(tag, key, Tag.TAG_INT);
    }

    private static void longs(CompoundTag tag, String... keys) {
        for (var key : keys) require(tag, key, Tag.TAG_LONG);
    }

    private static ListTag list(CompoundTag tag, String key, int elementType, int maxSize) {
        require(tag, key, Tag.TAG_LIST);
        var list = (ListTag) tag.get(key);
        // An empty list has no element type to compare, so only non-empty lists are type-checked;
        // any list over maxSize is refused.
        if (list.size() > maxSize || !list.isEmpty() && list.getElementType() != elementType)
            throw new IllegalArgumentException("Invalid remote list: " + key);
        return list;
    }

    private static int[] box(BoundingBox box) {
        // Order is min X, Y, Z then max X, Y, Z, which is the layout readBox expects.
        return new int[]{box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ()};
    }

    private static BoundingBox readBox(int[] values) {
        // Exactly six values with no inverted axis: [0, 60, 0, 15, 70, 15] is accepted, while a
        // min X of 5 with a max X of 4 is refused.
        if (values.length != 6 || values[0] > values[3] || values[1] > values[4]
                || values[2] > values[5])
            throw new IllegalArgumentException("Invalid remote volume");
        return new BoundingBox(values[0], values[1], values[2],
                values[3], values[4], values[5]);
    }
}
