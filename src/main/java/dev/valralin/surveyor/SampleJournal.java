/*
 * Immutable journal that makes sample collection idempotent. prepare opens one operation id with
 * its source position, and collected closes it by adding the id to receipts and its amount to
 * count. Receipts and count are each capped at 16. save and load round-trip the journal through
 * NBT.
 */
package dev.valralin.surveyor;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record SampleJournal(Set<UUID> receipts, Optional<UUID> pending, BlockPos source, int count) {
    public SampleJournal {
        receipts = Set.copyOf(receipts); source = source.immutable();
        // A pending id that is already a receipt is rejected, so an operation cannot be both open
        // and done.
        if (count < 0 || count > 16 || receipts.size() > 16 || pending.filter(receipts::contains).isPresent()) throw new IllegalArgumentException("Invalid sample journal");
    }
    public static SampleJournal empty() { return new SampleJournal(Set.of(), Optional.empty(), BlockPos.ZERO, 0); }
    public SampleJournal prepare(UUID op, BlockPos pos) {
        // Only one operation may be open at a time, and a finished id cannot be prepared again.
        if (pending.isPresent() || receipts.contains(op) || count >= 16 || receipts.size() >= 16) throw new IllegalStateException("Unresolved or repeated sample");
        return new SampleJournal(receipts, Optional.of(op), pos, count);
    }
    public SampleJournal collected(UUID op, int amount) {
        // The amount is capped by the room left. For example, with count 10, amounts 0 to 6 are
        // accepted.
        if (pending.isEmpty() || !pending.get().equals(op) || amount < 0 || amount > 16 - count || receipts.size() >= 16) throw new IllegalStateException("Invalid sample receipt");
        Set<UUID> next = new HashSet<>(receipts); next.add(op);
        return new SampleJournal(next, Optional.empty(), source, count + amount);
    }
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        for (UUID id : receipts) list.add(StringTag.valueOf(id.toString()));
        t.put("receipts", list); pending.ifPresent(id -> t.putUUID("pending", id));
        t.putLong("source", source.asLong()); t.putInt("count", count); return t;
    }
    public static SampleJournal load(CompoundTag t) {
        Set<UUID> ids = new HashSet<>(); ListTag list = t.getList("receipts", Tag.TAG_STRING);
        if (list.size() > 16) throw new IllegalArgumentException("Too many receipts");
        // Duplicate ids are rejected here because adding them to the Set would otherwise merge
        // them silently. The constructor then rechecks the count and pending id.
        for (Tag value : list) if (!ids.add(UUID.fromString(value.getAsString()))) throw new IllegalArgumentException("Duplicate sample receipt");
        return new SampleJournal(ids, t.hasUUID("pending") ? Optional.of(t.getUUID("pending")) : Optional.empty(), BlockPos.of(t.getLong("source")), t.getInt("count"));
    }
}
