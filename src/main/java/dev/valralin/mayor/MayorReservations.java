/*
 * Keeps a per-dimension saved ledger of material reservations drawn from a development's home
 * supply hut. The static reserve checks the development, its online owner, colony, claim and hut,
 * then totals the hut inventory into stock and loads founding cargo as prior spending. It passes
 * all of this to the instance reserve, which applies per-item allowances and leaves alone the
 * hut's reserve floor and stock already promised to open reservations. A successful reservation is
 * checkpointed to disk before returning. recordDispatched only raises dispatched counts, and close
 * freezes an entry so it charges only what was dispatched. save and load round-trip through NBT
 * with size limits on every list.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.remote.FoundingCargo;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteModels.ItemKey;
import dev.valralin.remote.RemoteTickets;
import dev.valralin.supply.WarehouseInventory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class MayorReservations extends SavedData
{
    /**
     * Used both as the data storage key and as the file name.
     */
    private static final String KEY = "valralin_mayor_reservations";
    private static Path file(ServerLevel level) { return DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data/" + KEY + ".dat"); }
    public static MayorReservations get(ServerLevel level)
    {
        // A fresh ledger is only created when no file exists; a file that failed to load is left untouched.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> { if (Files.exists(file(level))) throw new IllegalStateException("Unreadable Mayor reservations; preserve for recovery"); return new MayorReservations(); }, MayorReservations::load), KEY);
    }
    /**
     * Merges the standalone tag into the target, which lets checkpoint compare save(registries)
     * directly with the file's "data" compound.
     */
    @Override public CompoundTag save(CompoundTag target, HolderLookup.Provider registries) { return target.merge(save(registries)); }
    public void checkpoint(ServerLevel level)
    {
        // Refuses any instance other than the one the level's data storage holds, since only that
        // one is written on save.
        if (get(level) != this) throw new IllegalStateException("Detached reservation ledger");
        CompoundTag expected = save(level.registryAccess()); setDirty(); level.getDataStorage().save(); IOUtilities.waitUntilIOWorkerComplete();
        // Reads back with a 32 MiB limit and throws if the stored data differs from the tag
        // captured before the save.
        try { if (!NbtIo.readCompressed(file(level), NbtAccounter.create(32L * 1024L * 1024L)).getCompound("data").equals(expected)) throw new IllegalStateException("Mayor reservation save verification failed"); }
        catch (IOException exception) { throw new IllegalStateException("Could not checkpoint Mayor reservations", exception); }
    }
    /** Reserves the cost at the development's home supply hut when its owner is online in this level, the colony, claim and hut check out, and budget and stock allow it; the ledger is saved before returning true. */
    public static boolean reserve(ServerLevel level, UUID development, UUID operation, Map<ItemKey, Integer> cost)
    {
        // An unknown development throws NoSuchElementException instead of returning false.
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level); RemoteModels.Development record = data.find(development).orElseThrow();
        if (!data.foundingManaged(development) || !MayorService.available(level, development)) return false;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(record.owner());
        // The owner must be an online, non-fake player in this very level, and the development
        // must appear in the ticket snapshot.
        if (owner == null || owner.isRemoved() || owner instanceof FakePlayer || owner.serverLevel() != level || !RemoteTickets.snapshot(level).containsKey(development)) return false;
        IColony colony = IColonyManager.getInstance().getColonyByDimension(record.draft().request().colonyId(), level.dimension()); BlockPos source = record.draft().request().homeSupply();
        ChunkPos chunk = new ChunkPos(source);
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
        // Returns false unless all of these hold. The colony exists in this dimension and has the
        // record's owner. The source chunk is loaded and claimed by that colony, and it is not one
        // of the draft's chunks. A building is registered at the source, and the block there is a
        // colony building hut.
        if (colony == null || !record.owner().equals(colony.getPermissions().getOwner()) || !level.hasChunkAt(source) || claim == null || claim.getOwningColony() != colony.getID() ||
                record.draft().chunks().contains(chunk) || colony.getServerBuildingManager().getBuilding(source) == null ||
                !(level.getBlockEntity(source) instanceof TileEntityColonyBuilding hut)) return false;
        IItemHandlerModifiable inventory = WarehouseInventory.resolve(level, hut).inventory(); Map<ItemKey, Integer> stock = new HashMap<>();
        // Stock sums counts per ItemKey across all slots, so 64 and 32 of one key give 96;
        // Math::addExact throws on int overflow instead of wrapping.
        for (int i = 0; i < inventory.getSlots(); i++) { ItemStack stack = inventory.getStackInSlot(i); if (!stack.isEmpty()) stock.merge(new ItemKey(stack), stack.getCount(), Math::addExact); }
        FoundingCargo founding = FoundingCargo.load(data.foundingCargo(development).orElseThrow(), level.registryAccess());
        // The founding cargo's items serve as prior spending against the allowance.
        MayorReservations ledger = get(level); boolean result = ledger.reserve(record.owner(), development, source, operation, record.draft().request().budget(), founding.items(), stock, cost);
        // A refused reservation is not saved; an accepted one is saved and verified before true is
        // returned.
        if (!result) return false; ledger.checkpoint(level); return true;
    }

    /**
     * cost is what was reserved, dispatched what has left the hut so far, and reserves the hut's
     * floor captured when reserving.
     */
    public record Entry(UUID operation, UUID owner, UUID development, BlockPos source, Map<ItemKey, Integer> cost,
                        Map<ItemKey, Integer> dispatched, Map<ItemKey, Integer> reserves, boolean closed)
    {
        public Entry
        {
            // source is stored as an immutable position.
            Objects.requireNonNull(operation); Objects.requireNonNull(owner); Objects.requireNonNull(development); source = Objects.requireNonNull(source).immutable();
            cost = quantities(cost); dispatched = quantities(dispatched); reserves = quantities(reserves);
            if (cost.isEmpty()) throw new IllegalArgumentException("Empty reservation");
            // No item may be dispatched beyond its cost; an item absent from cost can only carry a
            // count of 0.
            for (Map.Entry<ItemKey, Integer> e : dispatched.entrySet()) if (e.getValue() > cost.getOrDefault(e.getKey(), 0)) throw new IllegalArgumentException("Invalid reservation custody");
        }
    }
    /**
     * Insertion-ordered, so save writes reservations in the order they were made.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    public Map<UUID, Entry> entries() { return Map.copyOf(entries); }
    public boolean reserve(UUID owner, UUID development, BlockPos source, UUID operation, RemoteModels.Budget budget,
                           Map<ItemKey, Integer> priorSpent, Map<ItemKey, Integer> stock, Map<ItemKey, Integer> cost)
    {
        // Building the candidate first validates cost and the budget's reserves before any lookup.
        Entry candidate = new Entry(operation, owner, development, source, cost, Map.of(), budget.homeReserves(), false);
        priorSpent = quantities(priorSpent); stock = Map.copyOf(stock); Entry old = entries.get(operation);
        if (old != null)
        {
            // Replaying the same operation with matching identity returns true only while it is
            // still open; any mismatch throws.
            if (old.owner().equals(owner) && old.development().equals(development) && old.source().equals(source) && old.cost().equals(candidate.cost()) && old.reserves().equals(candidate.reserves())) return !old.closed();
            throw new IllegalArgumentException("Reservation identity conflict");
        }
        // The 4096 cap matches load's limit on entries.
        if (entries.size() >= 4096) throw new IllegalArgumentException("Reservation ledger full");
        for (Map.Entry<ItemKey, Integer> request : candidate.cost().entrySet())
        {
            // charged counts against the development's allowance; held is stock still promised to open reservations at this source.
            ItemKey key = request.getKey(); long charged = priorSpent.getOrDefault(key, 0), held = 0;
            int reserve = budget.homeReserves().getOrDefault(key, 0);
            for (Entry e : entries.values())
            {
                if (e.development().equals(development))
                {
                    if (!e.owner().equals(owner) || !e.source().equals(source)) throw new IllegalArgumentException("Development reservation identity changed");
                    // Open entries charge their full cost, closed ones only what was dispatched: a
                    // closed entry with cost 10 and 6 dispatched charges 6, freeing 4 of the
                    // allowance.
                    charged += e.closed() ? e.dispatched().getOrDefault(key, 0) : e.cost().getOrDefault(key, 0);
                }
                // Held stock and the reserve floor come from every open entry with the same owner
                // and source, whatever its development. The floor becomes the highest reserve
                // among the budget and those entries.
                if (e.closed() || !e.owner().equals(owner) || !e.source().equals(source)) continue;
                held += e.cost().getOrDefault(key, 0) - e.dispatched().getOrDefault(key, 0); reserve = Math.max(reserve, e.reserves().getOrDefault(key, 0));
            }
            // Sums are longs so totals cannot overflow. With allowance 20, charged 12 and request
            // 5, 17 ≤ 20 passes. With stock 30, floor 8 and held 10, 12 ≥ 5 passes. A request of
            // 13 fails, since 25 > 20.
            if (charged + request.getValue() > budget.allowances().getOrDefault(key, 0) || stock.getOrDefault(key, 0).longValue() - reserve - held < request.getValue()) return false;
        }
        // Reached only when every item passes, so a refusal leaves the ledger unchanged.
        entries.put(operation, candidate); setDirty(); return true;
    }
    public void recordDispatched(UUID operation, Map<ItemKey, Integer> dispatched)
    {
        // dispatched holds cumulative totals, not increments.
        Entry e = Objects.requireNonNull(entries.get(operation), "Unknown reservation"); Map<ItemKey, Integer> next = quantities(dispatched);
        // Each item's total may not drop below its previous value, and closed entries accept no
        // more dispatches; the new Entry re-checks that dispatched never exceeds cost.
        if (e.closed() || e.dispatched().entrySet().stream().anyMatch(v -> next.getOrDefault(v.getKey(), 0) < v.getValue())) throw new IllegalArgumentException("Reservation spending cannot be reset");
        entries.put(operation, new Entry(e.operation(), e.owner(), e.development(), e.source(), e.cost(), next, e.reserves(), false)); setDirty();
    }
    /**
     * Marks the reservation closed. An already closed one is simply rewritten, and its dispatched
     * counts stay frozen because recordDispatched refuses closed entries.
     */
    public void close(UUID operation)
    {
        Entry e = Objects.requireNonNull(entries.get(operation), "Unknown reservation");
        entries.put(operation, new Entry(e.operation(), e.owner(), e.development(), e.source(), e.cost(), e.dispatched(), e.reserves(), true)); setDirty();
    }
    private static Map<ItemKey, Integer> quantities(Map<ItemKey, Integer> source)
    {
        // Copies the map, rejecting nulls, and allows at most 128 items with counts from 0 to
        // 1,000,000; zero passes here.
        Map<ItemKey, Integer> result = Map.copyOf(source); if (result.size() > 128 || result.values().stream().anyMatch(n -> n < 0 || n > 1_000_000)) throw new IllegalArgumentException("Invalid reservation quantities"); return result;
    }
    public CompoundTag save(HolderLookup.Provider registries)
    {
        CompoundTag tag = new CompoundTag(); tag.putInt("schema", 1); ListTag list = new ListTag();
        for (Entry e : entries.values())
        {
            // The source position is packed with asLong and unpacked with BlockPos.of in load.
            CompoundTag t = new CompoundTag(); t.putUUID("operation", e.operation()); t.putUUID("owner", e.owner()); t.putUUID("development", e.development()); t.putLong("source", e.source().asLong()); t.putBoolean("closed", e.closed());
            t.put("cost", items(e.cost(), registries)); t.put("dispatched", items(e.dispatched(), registries)); t.put("reserves", items(e.reserves(), registries)); list.add(t);
        }
        tag.put("entries", list); return tag;
    }
    public static MayorReservations load(CompoundTag tag, HolderLookup.Provider registries)
    {
        // The schema must be an int tag holding 1.
        if (!tag.contains("schema", Tag.TAG_INT) || tag.getInt("schema") != 1) throw new IllegalArgumentException("Unknown reservation schema");
        MayorReservations result = new MayorReservations();
        for (Tag element : list(tag, "entries", 4096))
        {
            CompoundTag t = (CompoundTag) element;
            // closed must be a byte tag holding 0 or 1, as putBoolean writes it.
            if (!t.hasUUID("operation") || !t.hasUUID("owner") || !t.hasUUID("development") || !t.contains("source", Tag.TAG_LONG) ||
                    !t.contains("closed", Tag.TAG_BYTE) || t.getByte("closed") != 0 && t.getByte("closed") != 1) throw new IllegalArgumentException("Invalid reservation identity");
            Entry e = new Entry(t.getUUID("operation"), t.getUUID("owner"), t.getUUID("development"), BlockPos.of(t.getLong("source")),
                    read(t, "cost", registries), read(t, "dispatched", registries), read(t, "reserves", registries), t.getBoolean("closed"));
            // putIfAbsent detects a repeated operation id without overwriting the first entry.
            if (result.entries.putIfAbsent(e.operation(), e) != null) throw new IllegalArgumentException("Duplicate reservation");
        }
        return result;
    }
    private static ListTag items(Map<ItemKey, Integer> items, HolderLookup.Provider registries)
    {
        ListTag list = new ListTag(); items.forEach((key, count) -> { CompoundTag t = new CompoundTag(); t.put("item", key.stack().save(registries)); t.putInt("count", count); list.add(t); }); return list;
    }
    private static Map<ItemKey, Integer> read(CompoundTag tag, String key, HolderLookup.Provider registries)
    {
        Map<ItemKey, Integer> items = new HashMap<>();
        for (Tag element : list(tag, key, 128))
        {
            CompoundTag t = (CompoundTag) element; if (!t.contains("item", Tag.TAG_COMPOUND) || !t.contains("count", Tag.TAG_INT)) throw new IllegalArgumentException("Invalid reservation item");
            // Each saved stack must parse and have a count of 1, since the quantity lives in
            // "count"; a repeated item key throws.
            ItemStack item = ItemStack.parse(registries, t.getCompound("item")).orElseThrow(); if (item.getCount() != 1 || items.putIfAbsent(new ItemKey(item), t.getInt("count")) != null) throw new IllegalArgumentException("Duplicate reservation item");
        }
        return quantities(items);
    }
    /**
     * Requires a list tag of at most max elements with compound elements, an empty list being
     * accepted, so the casts to CompoundTag in callers hold.
     */
    private static ListTag list(CompoundTag tag, String key, int max)
    {
        if (!tag.contains(key, Tag.TAG_LIST)) throw new IllegalArgumentException("Missing reservation list");
        ListTag list = (ListTag) tag.get(key); if (list.size() > max || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid reservation list");
        return list;
    }
}
