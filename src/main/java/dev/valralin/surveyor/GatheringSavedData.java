/*
 * Stores, per level, every expedition record by id in insertion order, plus a free-form cargo
 * compound for each. Records enter only through add, as fresh PREPARING records with at most one
 * active per colony. They change only through replace, a compare-and-set that accepts a new record
 * only if one of GatheringRecord's step methods yields it exactly from the stored one. History is
 * capped at 4096 by evicting the oldest fully delivered completed record. checkpoint writes
 * synchronously and reads the file back to compare.
 */
package dev.valralin.surveyor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

public final class GatheringSavedData extends SavedData {
    private static final String KEY = "valralin_gathering";
    /**
     * Insertion order makes eviction in add pick the oldest record and fixes the order save writes
     * them in.
     */
    private final Map<UUID, GatheringRecord> records = new LinkedHashMap<>();
    /**
     * Keyed by the same ids as records; cargo and writeCargo copy in both directions, so callers
     * never hold the stored tag.
     */
    private final Map<UUID, CompoundTag> cargo = new HashMap<>();

    public static GatheringSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(GatheringSavedData::new, GatheringSavedData::load), KEY);
    }

    public static Optional<GatheringSavedData> existing(ServerLevel level) {
        // Unlike get, this returns empty rather than creating and registering a new instance.
        return Optional.ofNullable(level.getDataStorage().get(new Factory<>(GatheringSavedData::new,
                GatheringSavedData::load), KEY));
    }

    public Optional<GatheringRecord> find(UUID id) {
        return Optional.ofNullable(this.records.get(id));
    }

    public List<GatheringRecord> records() {
        return List.copyOf(this.records.values());
    }

    public Optional<GatheringRecord> active(int colony) {
        // Stream order is insertion order; add and load both keep at most one active record per
        // colony, so findFirst is unambiguous.
        return this.records.values().stream()
                .filter(r -> r.colony() == colony && r.active()).findFirst();
    }

    public void add(GatheringRecord r) {
        if (this.records.containsKey(r.id()) || this.active(r.colony()).isPresent()
                || r.revision() != 0 || r.state() != GatheringRecord.State.PREPARING) {
            throw new IllegalStateException("Another expedition is active or record is invalid");
        }
        // The check runs before put, so the map never exceeds 4096, the same cap load enforces. If
        // no record qualifies for eviction the add throws and nothing changes.
        if (this.records.size() >= 4096) {
            GatheringRecord oldest = this.records.values().stream()
                    .filter(this::safelyDelivered).findFirst().orElseThrow(() ->
                            new IllegalStateException("Expedition history is full of unresolved custody"));
            this.records.remove(oldest.id());
            this.cargo.remove(oldest.id());
        }
        this.records.put(r.id(), r);
        this.setDirty();
    }

    private boolean safelyDelivered(GatheringRecord r) {
        if (r.state() != GatheringRecord.State.COMPLETE) {
            return false;
        }
        CompoundTag t = this.cargo.get(r.id());
        // Needs cargo version 1, paid and delivered true, no pending, tool or reward keys, and
        // earned true exactly when remaining is 0, so an early recall with ticks left must carry
        // earned false.
        return t != null && t.getInt("version") == 1 && t.contains("paid", Tag.TAG_BYTE)
                && t.getBoolean("paid") && t.contains("delivered", Tag.TAG_BYTE)
                && t.getBoolean("delivered") && t.contains("earned", Tag.TAG_BYTE)
                && t.getBoolean("earned") == (r.remaining() == 0)
                && !t.contains("pending") && !t.contains("tool") && !t.contains("reward");
    }

    public void replace(GatheringRecord expected, GatheringRecord next) {
        // expected must equal the stored value, so a stale snapshot fails. Revision must rise by
        // one, except for a non-final tick, which keeps it: stored GATHERING remaining 5 revision
        // 3 accepts next remaining 4 revision 3.
        if (!expected.equals(this.records.get(expected.id())) || !expected.id().equals(next.id())
                || next.revision() != expected.revision() + 1
                        && !(expected.state() == GatheringRecord.State.GATHERING
                        && expected.remaining() > 1 && expected.tick().equals(next))
                || expected.colony() != next.colony() || !expected.owner().equals(next.owner())
                || !expected.hut().equals(next.hut()) || expected.worker() != next.worker()
                || !expected.workerUuid().equals(next.workerUuid())
                || !expected.discovery().equals(next.discovery())
                || !expected.offer().equals(next.offer())) {
            throw new IllegalStateException("Gathering identity or revision changed");
        }
        // Each step method below is tried in turn, and next is accepted only if one of them
        // reproduces it exactly.
        boolean legal = false;
        if (expected.state() == GatheringRecord.State.GATHERING) {
            legal = expected.tick().equals(next);
        }
        if (!legal && next.state() == GatheringRecord.State.RETURNING
                && expected.state() != GatheringRecord.State.PREPARING
                && expected.state() != GatheringRecord.State.RECOVERY_REQUIRED
                && expected.active()) {
            legal = expected.returning(next.status()).equals(next);
        }
        if (!legal && expected.state() != next.state()) {
            try {
                legal = expected.transition(next.state(), next.status()).equals(next);
            } catch (IllegalStateException ignored) {
            }
        }
        if (!legal && expected.state() == next.state()) {
            legal = expected.message(next.status()).equals(next);
        }
        if (!legal) {
            throw new IllegalStateException("Invalid gathering progress");
        }
        this.records.put(next.id(), next);
        this.setDirty();
    }

    public CompoundTag cargo(UUID id) {
        if (!this.records.containsKey(id)) {
            throw new IllegalArgumentException("Unknown expedition");
        }
        // A known id with no cargo yet yields an empty compound, not null.
        return this.cargo.getOrDefault(id, new CompoundTag()).copy();
    }

    public void writeCargo(UUID id, CompoundTag next) {
        if (!this.records.containsKey(id)) {
            throw new IllegalArgumentException("Unknown expedition");
        }
        this.cargo.put(id, next.copy());
        this.setDirty();
    }

    // Forces the data to disk and verifies the written file matches the in-memory state.
    public void checkpoint(ServerLevel level) {
        // Saving the level storage only writes the registered instance, so a detached copy could
        // never be verified.
        if (GatheringSavedData.get(level) != this) {
            throw new IllegalStateException("Detached gathering state");
        }
        // Captured before saving so the file is compared with the state at the time of the call.
        CompoundTag expected = this.save(new CompoundTag(), level.registryAccess());
        // Marking dirty makes the storage write this file even when nothing changed since the last
        // save.
        this.setDirty();
        level.getDataStorage().save();
        // Waits for the background writer so the read below sees the finished file.
        IOUtilities.waitUntilIOWorkerComplete();
        Path file = DimensionType.getStorageFolder(level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data/" + KEY + ".dat");
        try {
            // The payload sits under the data key that SavedData wraps around it; reading is
            // capped at 16 MiB.
            if (!NbtIo.readCompressed(file, NbtAccounter.create(16 * 1024 * 1024))
                    .getCompound("data").equals(expected)) {
                throw new IllegalStateException("Gathering save verification failed");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Gathering save failed", exception);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        tag.putInt("version", 1);
        ListTag list = new ListTag();
        for (GatheringRecord r : this.records.values()) {
            CompoundTag t = r.save();
            if (this.cargo.containsKey(r.id())) {
                t.put("cargo", this.cargo(r.id()));
            }
            list.add(t);
        }
        tag.put("expeditions", list);
        return tag;
    }

    public static GatheringSavedData load(CompoundTag tag, HolderLookup.Provider regs) {
        if (tag.getInt("version") != 1 || !tag.contains("expeditions", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Invalid gathering save");
        }
        // getList with a type returns an empty list on a mismatch, so the raw element type is
        // checked first to fail instead of silently loading nothing.
        ListTag rawList = (ListTag) tag.get("expeditions");
        if (!rawList.isEmpty() && rawList.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid expedition list type");
        }
        ListTag list = tag.getList("expeditions", Tag.TAG_COMPOUND);
        if (list.size() > 4096) {
            throw new IllegalArgumentException("Too many expeditions");
        }
        GatheringSavedData d = new GatheringSavedData();
        HashSet<Integer> active = new HashSet<>();
        for (Tag raw : list) {
            CompoundTag t = (CompoundTag) raw;
            GatheringRecord r = GatheringRecord.load(t);
            // A duplicate id or a second active record for a colony rejects the whole save.
            if (d.records.putIfAbsent(r.id(), r) != null || r.active() && !active.add(r.colony())) {
                throw new IllegalArgumentException("Duplicate active expedition");
            }
            if (t.contains("cargo")) {
                d.cargo.put(r.id(), t.getCompound("cargo").copy());
            }
        }
        return d;
    }
}
