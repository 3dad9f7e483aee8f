/*
 * Keeps an immutable, NBT-persisted record of granting four founding settlers to one outpost and,
 * later, of sending them back. Each change builds a new record through the canonical constructor,
 * which re-checks every invariant, so an illegal transition throws instead of producing a journal.
 * Creation runs as a start-then-receipt pair per slot, in the fixed order mayor, builder, courier,
 * then the production role. A recall sets return targets once and then counts members back one at
 * a time. Saving and loading round-trip the record, and loading rejects malformed tags before the
 * constructor's checks run.
 */
package dev.valralin.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * receipts holds created settlers in slot order. intent is the role whose creation has started but
 * has no receipt yet. originalCitizens are the colony's entity ids at reservation. returnTargets
 * pairs with receipts by index, and returned counts how many of those pairs are finished.
 */
public record FoundingGrantJournal(State state, List<FoundingRoster.Member> receipts,
                                   Optional<FoundingRoster.Role> intent, boolean consumed, Set<UUID> originalCitizens,
                                   List<BlockPos> returnTargets, int returned,
                                   FoundingRoster.Role productionRole) {
    /**
     * Convenience form with no recall under way and the forester in the production slot.
     */
    public FoundingGrantJournal(State state, List<FoundingRoster.Member> receipts,
                                Optional<FoundingRoster.Role> intent, boolean consumed, Set<UUID> originalCitizens) {
        this(state, receipts, intent, consumed, originalCitizens, List.of(), 0, FoundingRoster.Role.FORESTER);
    }
    /**
     * Same as above but keeps recall progress, again defaulting the production slot to forester.
     */
    public FoundingGrantJournal(State state, List<FoundingRoster.Member> receipts,
                                Optional<FoundingRoster.Role> intent, boolean consumed, Set<UUID> originalCitizens,
                                List<BlockPos> returnTargets, int returned) {
        this(state, receipts, intent, consumed, originalCitizens, returnTargets, returned, FoundingRoster.Role.FORESTER);
    }

    public FoundingGrantJournal(State state, List<FoundingRoster.Member> receipts,
                                Optional<FoundingRoster.Role> intent, boolean consumed, Set<UUID> originalCitizens,
                                List<BlockPos> returnTargets, int returned, FoundingRoster.Role productionRole) {
        // Only these two roles may fill slot 3.
        if (productionRole != FoundingRoster.Role.FORESTER
                && productionRole != FoundingRoster.Role.PRODUCER) throw new IllegalArgumentException("Invalid producer role");
        state = Objects.requireNonNull(state);
        receipts = List.copyOf(receipts);
        intent = Objects.requireNonNull(intent);
        originalCitizens = Set.copyOf(originalCitizens);
        returnTargets = returnTargets.stream().map(BlockPos::immutable).toList();
        // returned must lie in 0..target count, so with no targets it must be 0. Once targets
        // exist, there must be exactly one distinct target per receipt and no creation in flight.
        if (returned < 0 || returned > returnTargets.size() || !returnTargets.isEmpty()
                && (returnTargets.size() != receipts.size()
                || new HashSet<>(returnTargets).size() != returnTargets.size() || intent.isPresent()))
            throw new IllegalArgumentException("Invalid return journal");
        // At most four receipts and 10,000 original ids. No two receipts may share a citizen id or
        // an entity id.
        if (receipts.size() > 4 || originalCitizens.size() > 10_000
                || receipts.stream().map(FoundingRoster.Member::citizenId).distinct().count() != receipts.size()
                || receipts.stream().map(FoundingRoster.Member::entityId).distinct().count() != receipts.size()) {
            throw new IllegalArgumentException("Invalid grant receipts");
        }
        // Slot i must carry role(i). No settler may reuse an entity id from originalCitizens, so a
        // citizen who existed at reservation can never count as granted.
        for (int i = 0; i < receipts.size(); i++) {
            if (receipts.get(i).role() != role(i, productionRole) || originalCitizens.contains(receipts.get(i).entityId())) {
                throw new IllegalArgumentException("Invalid grant role or reused native identity");
            }
        }
        // An intent must name the next free slot: with 2 receipts it must be COURIER, and with 4
        // there is none. An unconsumed journal can only be a fresh RESERVED one with nothing
        // created, RESERVED can never be consumed, and REGISTERED or ARRIVED need all four
        // receipts and no intent.
        if (intent.isPresent() && (receipts.size() == 4
                || intent.orElseThrow() != role(receipts.size(), productionRole))
                || !consumed && (state != State.RESERVED || !receipts.isEmpty() || intent.isPresent())
                || state == State.RESERVED && consumed
                || (state == State.REGISTERED || state == State.ARRIVED)
                && (receipts.size() != 4 || intent.isPresent())) {
            throw new IllegalArgumentException("Invalid grant state");
        }
        this.state = state;
        this.receipts = receipts;
        this.intent = intent;
        this.consumed = consumed;
        this.originalCitizens = originalCitizens;
        this.returnTargets = returnTargets;
        this.returned = returned;
        this.productionRole = productionRole;
    }

    public enum State {RESERVED, CREATING, REGISTERED, ARRIVED, RECOVERY_REQUIRED}

    /**
     * Starts unconsumed with no receipts. The production role comes from the request, and
     * originals are the ids the grant must never reuse.
     */
    public static FoundingGrantJournal reserved(RemoteModels.SiteRequest request, Set<UUID> originals) {
        return new FoundingGrantJournal(State.RESERVED, List.of(), Optional.empty(), false, originals,
                List.of(), 0, FoundingRoster.productionRole(request));
    }

    /**
     * Maps slot index to role. For example, role(3, PRODUCER) yields PRODUCER, and index 4 or more
     * throws.
     */
    private static FoundingRoster.Role role(int index, FoundingRoster.Role producer) {
        return switch (index) {
            case 0 -> FoundingRoster.Role.MAYOR;
            case 1 -> FoundingRoster.Role.BUILDER;
            case 2 -> FoundingRoster.Role.COURIER;
            case 3 -> producer;
            default -> throw new IllegalArgumentException("Invalid grant index");
        };
    }

    /**
     * Marks the grant consumed and records which slot is being created. For example, with one
     * receipt the intent becomes BUILDER and the state CREATING.
     */
    public FoundingGrantJournal begin() {
        if (intent.isPresent() || receipts.size() == 4
                || state == State.RECOVERY_REQUIRED) throw new IllegalStateException("Grant requires recovery");
        return new FoundingGrantJournal(State.CREATING, receipts, Optional.of(role(receipts.size(), productionRole)),
                true, originalCitizens, returnTargets, returned, productionRole);
    }

    /**
     * The member's role must match the pending intent. Appending it clears the intent, and the
     * fourth receipt moves the state to REGISTERED.
     */
    public FoundingGrantJournal receipt(FoundingRoster.Member member) {
        if (intent.isEmpty() || member.role() != intent.orElseThrow())
            throw new IllegalStateException("Missing creation intent");
        var next = new ArrayList<>(receipts);
        next.add(member);
        return new FoundingGrantJournal(next.size() == 4 ? State.REGISTERED : State.CREATING,
                next, Optional.empty(), true, originalCitizens, returnTargets, returned, productionRole);
    }

    /**
     * Keeps every other field. The constructor still rejects this on an unconsumed journal, since
     * only RESERVED may be unconsumed.
     */
    public FoundingGrantJournal recovery() {
        return new FoundingGrantJournal(State.RECOVERY_REQUIRED, receipts, intent, consumed,
                originalCitizens, returnTargets, returned, productionRole);
    }

    /**
     * The constructor requires one distinct target per receipt and no pending intent, and it
     * stores the positions as immutable copies.
     */
    public FoundingGrantJournal returning(List<BlockPos> targets) {
        return new FoundingGrantJournal(state, receipts, intent, consumed, originalCitizens,
                targets, returned, productionRole);
    }

    /**
     * Past the last target, the constructor throws instead of letting the count run over.
     */
    public FoundingGrantJournal returnedOne() {
        return new FoundingGrantJournal(state, receipts, intent, consumed, originalCitizens,
                returnTargets, returned + 1, productionRole);
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        // Only PRODUCER is written. A missing key loads back as FORESTER.
        if (productionRole == FoundingRoster.Role.PRODUCER)
            tag.putString("productionRole", productionRole.name());
        tag.putString("state", state.name());
        tag.putBoolean("consumed", consumed);
        tag.put("receipts", FoundingRoster.save(receipts));
        intent.ifPresent(role -> tag.putString("intent", role.name()));
        var originals = new ListTag();
        // Sorted so the same set always saves in the same order.
        originalCitizens.stream().sorted().forEach(id -> originals.add(NbtUtils.createUUID(id)));
        tag.put("originals", originals);
        // Written together or not at all, which matches the both-or-neither check in load.
        if (!returnTargets.isEmpty()) {
            tag.putLongArray("returnTargets", returnTargets.stream().mapToLong(BlockPos::asLong).toArray());
            tag.putInt("returned", returned);
        }
        return tag;
    }

    public static FoundingGrantJournal load(CompoundTag tag) {
        // These four keys are required, with exact tag types.
        if (!tag.contains("state", Tag.TAG_STRING) || !tag.contains("consumed", Tag.TAG_BYTE)
                || !tag.contains("receipts", Tag.TAG_LIST) || !tag.contains("originals", Tag.TAG_LIST))
            throw new IllegalArgumentException("Invalid grant journal");
        var raw = tag.getList("receipts", Tag.TAG_COMPOUND);
        // getList returns an empty list when the element type differs. A size mismatch with the
        // raw list therefore means some entry is not a compound.
        if (raw.size() != ((ListTag) tag.get("receipts")).size()) throw new IllegalArgumentException("Invalid receipt type");
        var members = new ArrayList<FoundingRoster.Member>();
        for (var element : raw) {
            var receipt = (CompoundTag) element;
            if (!receipt.contains("role", Tag.TAG_STRING) || !receipt.contains("citizen", Tag.TAG_INT)
                    || !receipt.hasUUID("entity"))
                throw new IllegalArgumentException("Invalid grant receipt");
            // valueOf throws IllegalArgumentException for an unknown role name.
            members.add(new FoundingRoster.Member(FoundingRoster.Role.valueOf(receipt.getString("role")),
                    receipt.getInt("citizen"), receipt.getUUID("entity")));
        }
        var ids = new HashSet<UUID>();
        // UUIDs are stored as int arrays by NbtUtils.createUUID, so the same size check catches
        // entries of any other type.
        var originals = tag.getList("originals", Tag.TAG_INT_ARRAY);
        if (originals.size() != ((ListTag) tag.get("originals")).size())
            throw new IllegalArgumentException("Invalid native identities");
        // A duplicate is rejected here because the set would otherwise merge it silently.
        for (var id : originals) if (!ids.add(NbtUtils.loadUUID(id)))
            throw new IllegalArgumentException("Duplicate original identity");
        // The recall keys must appear together, with the right types and a non-empty target array.
        if (tag.contains("returnTargets") != tag.contains("returned")
                || tag.contains("returnTargets") && (!tag.contains("returnTargets", Tag.TAG_LONG_ARRAY)
                || !tag.contains("returned", Tag.TAG_INT) || tag.getLongArray("returnTargets").length == 0))
            throw new IllegalArgumentException("Invalid return journal fields");
        if (tag.contains("productionRole") && !tag.contains("productionRole", Tag.TAG_STRING))
            throw new IllegalArgumentException("Invalid producer role type");
        if (tag.contains("intent") && !tag.contains("intent", Tag.TAG_STRING))
            throw new IllegalArgumentException("Invalid creation intent");
        // The constructor applies every remaining invariant. When returned is absent, getInt reads
        // it as 0.
        return new FoundingGrantJournal(State.valueOf(tag.getString("state")), members,
                tag.contains("intent") ? Optional.of(FoundingRoster.Role.valueOf(tag.getString("intent"))) : Optional.empty(),
                tag.getBoolean("consumed"), ids,
                tag.contains("returnTargets") ? Arrays.stream(tag.getLongArray("returnTargets"))
                        .mapToObj(BlockPos::of).toList() : List.of(), tag.getInt("returned"),
                tag.contains("productionRole")
                        ? FoundingRoster.Role.valueOf(tag.getString("productionRole"))
                        : FoundingRoster.Role.FORESTER);
    }
}
