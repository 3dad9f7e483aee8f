/*
 * Keeps a per-dimension saved ledger of one-level building upgrade reviews, each keyed by an id
 * derived from settlement, building and target level. propose adds a PROPOSED entry. decide lets
 * only the owner turn a PROPOSED entry into APPROVED or REJECTED, provided the caller's revision
 * still matches. complete then moves an APPROVED entry to COMPLETE. Every change calls setDirty;
 * checkpoint forces a save and reads the file back to confirm it. save and load round-trip the
 * entries through NBT, and load rebuilds each one through the validating record constructor.
 */
package dev.valralin.mayor;

import dev.valralin.remote.RemoteModels.ItemKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

public final class MayorProposals extends SavedData
{
    private static final String KEY = "valralin_mayor_proposals";
    /**
     * The shown transitions are PROPOSED to APPROVED or REJECTED through decide, and APPROVED to
     * COMPLETE through complete; nothing here leaves REJECTED or COMPLETE.
     */
    public enum State { PROPOSED, APPROVED, REJECTED, COMPLETE }
    public record Entry(UUID id, UUID settlement, UUID owner, UUID building, int from, int target, String blueprint, String hash,
                        Map<ItemKey, Integer> cost, State state, long revision)
    {
        public Entry
        {
            Objects.requireNonNull(id); Objects.requireNonNull(settlement); Objects.requireNonNull(owner); Objects.requireNonNull(building); Objects.requireNonNull(state);
            // Upgrades go one level at a time from level 1 to 4, so from 4 gives target 5. The
            // blueprint must be non-blank and at most 256 characters, and the hash exactly 64
            // lowercase hex digits.
            if (from < 1 || from > 4 || target != from + 1 || revision < 0 || blueprint == null || blueprint.isBlank() || blueprint.length() > 256 ||
                    hash == null || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid upgrade review");
            // The revision is fixed by the state: 0 while proposed, 1 once decided, 2 once completed.
            if (!id.equals(identity(settlement, building, target)) || revision != (state == State.PROPOSED ? 0 : state == State.COMPLETE ? 2 : 1))
                throw new IllegalArgumentException("Invalid upgrade identity or decision revision");
            // Map.copyOf rejects a null map, null keys and null values. It allows up to 128
            // materials, each counted 1 to 1,000,000; an empty cost passes.
            cost = Map.copyOf(cost); if (cost.size() > 128 || cost.values().stream().anyMatch(n -> n <= 0 || n > 1_000_000)) throw new IllegalArgumentException("Invalid upgrade cost");
        }
        /**
         * Each state change adds one to the revision, and the constructor re-checks it, so only
         * legal steps survive. For example, a PROPOSED entry (0) moved straight to COMPLETE gets
         * revision 1 and throws.
         */
        Entry withState(State next) { return new Entry(id, settlement, owner, building, from, target, blueprint, hash, cost, next, revision + 1); }
    }
    /**
     * Builds a name-based UUID from the text "settlement:building:target" in UTF-8, so the same
     * building and target always map to the same id, allowing one review per level step.
     */
    private static UUID identity(UUID settlement, UUID building, int target) { return UUID.nameUUIDFromBytes((settlement + ":" + building + ":" + target).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Insertion order is kept so save writes entries in proposal order; replacing an entry with
     * put keeps its place.
     */
    private final Map<UUID, Entry> proposals = new LinkedHashMap<>();
    /**
     * Returns an unmodifiable snapshot; Map.copyOf does not keep the ledger's order.
     */
    public Map<UUID, Entry> entries() { return Map.copyOf(proposals); }

    public Entry propose(UUID settlement, UUID owner, UUID building, int from, String path, String hash, Map<ItemKey, Integer> cost)
    {
        // The candidate is built first so invalid arguments throw before the ledger is consulted;
        // path becomes the blueprint.
        UUID id = identity(settlement, building, from + 1); Entry next = new Entry(id, settlement, owner, building, from, from + 1, path, hash, cost, State.PROPOSED, 0);
        Entry old = proposals.get(id);
        if (old != null)
        {
            // An identical resubmission returns the stored entry in whatever state it has reached,
            // so re-proposing after approval does not reset it. Any difference in owner,
            // blueprint, hash or cost throws instead.
            if (old.owner().equals(owner) && old.blueprint().equals(path) && old.hash().equals(hash) && old.cost().equals(cost)) return old;
            throw new IllegalArgumentException("Existing upgrade review changed; preserve it for review");
        }
        // Entries are never removed here, so rejected and completed reviews count toward the 512
        // cap, matching load's limit.
        if (proposals.size() >= 512) throw new IllegalArgumentException("Upgrade review limit reached");
        proposals.put(id, next); setDirty(); return next;
    }
    public Entry decide(UUID actor, UUID id, long revision, boolean approve)
    {
        Entry old = Optional.ofNullable(proposals.get(id)).orElseThrow(() -> new IllegalArgumentException("Unknown upgrade review"));
        if (!old.owner().equals(actor)) throw new SecurityException("Only the owner can approve this upgrade");
        // The revision acts as an optimistic check: after one decision moves the entry to revision
        // 1, a second call still passing 0 throws.
        if (old.revision() != revision || old.state() != State.PROPOSED) throw new IllegalArgumentException("Upgrade review changed; refresh first");
        Entry next = old.withState(approve ? State.APPROVED : State.REJECTED); proposals.put(id, next); setDirty(); return next;
    }
    /**
     * Takes no actor and accepts only APPROVED entries, so rejected, proposed or already completed
     * reviews throw.
     */
    public void complete(UUID id) { Entry old = proposals.get(id); if (old == null || old.state() != State.APPROVED) throw new IllegalArgumentException("Upgrade was not approved"); proposals.put(id, old.withState(State.COMPLETE)); setDirty(); }

    /**
     * The file that get tests for existence and checkpoint reads back.
     */
    private static Path file(ServerLevel level) { return DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data/" + KEY + ".dat"); }
    public static MayorProposals get(ServerLevel level)
    {
        // A fresh ledger is only created when no file exists; a file that failed to load is left untouched.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> { if (Files.exists(file(level))) throw new IllegalStateException("Unreadable upgrade approvals; preserve for recovery"); return new MayorProposals(); }, MayorProposals::load), KEY);
    }
    public void checkpoint(ServerLevel level)
    {
        // Only the instance held by the level's data storage is written when storage saves, so a
        // detached copy is refused.
        if (get(level) != this) throw new IllegalStateException("Detached upgrade ledger");
        // The expected tag is captured before saving. setDirty makes the storage write this
        // ledger, and the wait lets the background write finish before the file is read.
        CompoundTag expected = save(new CompoundTag(), level.registryAccess()); setDirty(); level.getDataStorage().save(); IOUtilities.waitUntilIOWorkerComplete();
        // Reads the compressed file with a 32 MiB limit and compares its "data" compound with the
        // captured tag, throwing if they differ or the read fails.
        try { if (!NbtIo.readCompressed(file(level), NbtAccounter.create(32 * 1024 * 1024L)).getCompound("data").equals(expected)) throw new IllegalStateException("Upgrade review save failed"); }
        catch (IOException exception) { throw new IllegalStateException("Could not save upgrade review", exception); }
    }
    @Override public CompoundTag save(CompoundTag root, HolderLookup.Provider registries)
    {
        // load accepts only schema 1.
        root.putInt("schema", 1); ListTag list = new ListTag();
        for (Entry e : proposals.values())
        {
            CompoundTag t = new CompoundTag(); t.putUUID("id", e.id()); t.putUUID("settlement", e.settlement()); t.putUUID("owner", e.owner()); t.putUUID("building", e.building());
            t.putInt("from", e.from()); t.putInt("target", e.target()); t.putString("blueprint", e.blueprint()); t.putString("hash", e.hash()); t.putString("state", e.state().name()); t.putLong("revision", e.revision());
            // Each material row stores the full saved item stack and its count.
            ListTag costs = new ListTag(); for (Map.Entry<ItemKey, Integer> c : e.cost().entrySet()) { CompoundTag row = new CompoundTag(); row.put("item", c.getKey().stack().save(registries)); row.putInt("count", c.getValue()); costs.add(row); }
            t.put("cost", costs); list.add(t);
        }
        root.put("proposals", list); return root;
    }
    public static MayorProposals load(CompoundTag root, HolderLookup.Provider registries)
    {
        // getInt yields 0 for a missing key, so a file without a schema fails here.
        if (root.getInt("schema") != 1 || !root.contains("proposals", Tag.TAG_LIST)) throw new IllegalArgumentException("Invalid upgrade ledger");
        MayorProposals result = new MayorProposals();
        Tag raw = root.get("proposals");
        // getList returns an empty list when element types differ, so this explicit check stops a
        // wrong-typed list from loading as an empty ledger.
        if (!(raw instanceof ListTag rawList) || !rawList.isEmpty() && rawList.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid proposal list");
        ListTag list = root.getList("proposals", Tag.TAG_COMPOUND);
        if (list.size() > 512) throw new IllegalArgumentException("Too many upgrade reviews");
        for (Tag value : list)
        {
            CompoundTag t = (CompoundTag) value;
            // The same element-type check guards the cost list, and revision must be a long tag.
            if (!t.hasUUID("id") || !t.hasUUID("owner") || !t.hasUUID("settlement") || !t.hasUUID("building") || !t.contains("cost", Tag.TAG_LIST) ||
                    !t.contains("revision", Tag.TAG_LONG) || !(t.get("cost") instanceof ListTag rawCost) || !rawCost.isEmpty() && rawCost.getElementType() != Tag.TAG_COMPOUND)
                throw new IllegalArgumentException("Incomplete upgrade review");
            Map<ItemKey, Integer> costs = new HashMap<>();
            for (Tag entry : t.getList("cost", Tag.TAG_COMPOUND))
            {
                CompoundTag row = (CompoundTag) entry; ItemKey key = new ItemKey(ItemStack.parseOptional(registries, row.getCompound("item")));
                // A missing count reads as 0, which the Entry constructor later rejects; two rows
                // for the same item throw here.
                if (costs.put(key, row.getInt("count")) != null) throw new IllegalArgumentException("Duplicate upgrade material");
            }
            // Missing numbers read as 0 and fail the range checks; State.valueOf throws on an
            // unknown state name; the constructor re-checks identity and revision.
            Entry e = new Entry(t.getUUID("id"), t.getUUID("settlement"), t.getUUID("owner"), t.getUUID("building"), t.getInt("from"), t.getInt("target"), t.getString("blueprint"), t.getString("hash"), costs, State.valueOf(t.getString("state")), t.getLong("revision"));
            // Two entries with the same id throw instead of one silently replacing the other.
            if (result.proposals.put(e.id(), e) != null) throw new IllegalArgumentException("Duplicate upgrade review");
        }
        return result;
    }
}
