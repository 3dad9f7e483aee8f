/*
 * Per-level saved data holding every survey record plus, keyed by survey id, its sample journal,
 * cargo tag, site search and discovery evidence. Each writer first requires a known id, compares
 * the new value with what the current one permits, then stores it and marks the data dirty;
 * replace, for example, accepts only the exact next record SurveyRecord would build. save writes
 * one list entry per record with its side data, and load rebuilds the maps, re-verifies evidence
 * and site data, and rejects duplicates or two active surveys in one colony. checkpoint forces a
 * disk write and reads the file back to confirm it.
 */
package dev.valralin.surveyor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

public final class SurveySavedData extends SavedData {
    private static final String KEY = "valralin_surveys";
    /**
     * Insertion order makes records() and the saved list follow the order in which surveys were
     * added.
     */
    private final Map<UUID, SurveyRecord> records = new LinkedHashMap<>();
    private final Map<UUID, SampleJournal> samples = new HashMap<>();
    private final Map<UUID, CompoundTag> cargo = new HashMap<>();
    private final Map<UUID, SurveySiteSearch> sites = new HashMap<>();
    private final Map<UUID, DiscoveryEvidence> discoveries = new HashMap<>();
    public Optional<DiscoveryEvidence> evidence(UUID id) { require(id); return Optional.ofNullable(discoveries.get(id)); }
    public void recordEvidence(DiscoveryEvidence evidence) {
        require(evidence.survey()); SurveyRecord r = records.get(evidence.survey()); SampleJournal sample = samples(r.id());
        evidence.verify(r, sample);
        // Evidence is accepted only while SEARCHING with a harvest still pending, and at most once
        // per survey.
        if (r.state() != SurveyRecord.State.SEARCHING || sample.pending().isEmpty() || discoveries.containsKey(r.id())) throw new IllegalStateException("Discovery needs its original pending harvest");
        discoveries.put(r.id(), evidence); setDirty();
    }
    /**
     * Returns the discovery of the first COMPLETE survey with the same owner, colony and target
     * that has at least one sample, no pending harvest and returned cargo.
     */
    public Optional<DiscoveryEvidence> unlocked(UUID owner, int colony, ResourceLocation target) { return records.values().stream().filter(r -> r.owner().equals(owner) && r.colony() == colony && r.target().equals(target) && r.state() == SurveyRecord.State.COMPLETE).filter(r -> samples(r.id()).count() > 0 && samples(r.id()).pending().isEmpty() && returnedCargo(r.id())).map(r -> discoveries.get(r.id())).filter(Objects::nonNull).findFirst(); }
    /**
     * Missing cargo yields an empty tag, whose version reads 0, so it never counts as returned.
     */
    private boolean returnedCargo(UUID id) { CompoundTag t = cargo(id); return t.getInt("version") == 1 && t.contains("paid", Tag.TAG_BYTE) && t.getBoolean("paid") && !t.contains("pending") && !t.contains("tool") && t.contains("samples", Tag.TAG_LIST) && ((ListTag) t.get("samples")).isEmpty(); }
    public Optional<SurveySiteSearch> siteSearch(UUID id) { require(id); return Optional.ofNullable(sites.get(id)); }
    public void writeSiteSearch(UUID id, SurveySiteSearch next) {
        require(id); SurveyRecord r = records.get(id); SampleJournal sample = samples(id); SurveySiteSearch old = sites.get(id);
        // Site search needs at least one collected sample, no pending harvest and the same source
        // as the journal.
        if (r.state() != SurveyRecord.State.SEARCHING || sample.count() < 1 || sample.pending().isPresent() || !sample.source().equals(next.source())) throw new IllegalStateException("Site search evidence changed");
        if (old == null) { if (!next.equals(SurveySiteSearch.start(sample.source()))) throw new IllegalStateException("Invalid initial site search"); }
        else if (old.complete() || !old.checked(next.site(), next.reason()).equals(next)) throw new IllegalStateException("Stale site search");
        sites.put(id, next); setDirty();
    }
    public SampleJournal samples(UUID id) { require(id); return samples.getOrDefault(id, SampleJournal.empty()); }
    /**
     * With a pending harvest, next must equal collecting it for the count difference; otherwise
     * next must equal preparing its own pending entry and source, and orElseThrow throws if next
     * has none.
     */
    public void putSamples(UUID id, SampleJournal next) { SampleJournal old = samples(id); SampleJournal expected = old.pending().isPresent() ? old.collected(old.pending().orElseThrow(), next.count() - old.count()) : old.prepare(next.pending().orElseThrow(), next.source()); if (!expected.equals(next)) throw new IllegalStateException("Sample journal changed"); samples.put(id, next); setDirty(); }
    public CompoundTag cargo(UUID id) { require(id); return cargo.getOrDefault(id, new CompoundTag()).copy(); }
    /**
     * A copy is stored so later changes to the caller's tag do not alter saved data.
     */
    public void writeCargo(UUID id, CompoundTag next) { require(id); cargo.put(id, next.copy()); setDirty(); }
    private void require(UUID id) { if (!records.containsKey(id)) throw new IllegalArgumentException("Unknown survey"); }
    public void checkpoint(ServerLevel level) {
        // Only the instance registered with the level's storage is written by its save, so a
        // detached copy would verify against the wrong data.
        if (get(level) != this) throw new IllegalStateException("Detached survey state");
        // expected is snapshotted before saving; setDirty makes the storage save write this data,
        // and the wait ensures the file is on disk before it is read back.
        CompoundTag expected = save(new CompoundTag(), level.registryAccess()); setDirty(); level.getDataStorage().save(); IOUtilities.waitUntilIOWorkerComplete();
        Path file = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data/valralin_surveys.dat");
        // The re-read is capped at 16 MiB and its "data" compound must equal the snapshot exactly.
        try { if (!NbtIo.readCompressed(file, NbtAccounter.create(16 * 1024 * 1024)).getCompound("data").equals(expected)) throw new IllegalStateException("Survey save verification failed"); }
        catch (IOException error) { throw new IllegalStateException("Survey save failed", error); }
    }

    public static SurveySavedData get(ServerLevel level) {
        // computeIfAbsent creates empty data when none exists, whereas existing never creates it.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(SurveySavedData::new, SurveySavedData::load), KEY);
    }
    public static Optional<SurveySavedData> existing(ServerLevel level) {
        return Optional.ofNullable(level.getDataStorage().get(new SavedData.Factory<>(SurveySavedData::new, SurveySavedData::load), KEY));
    }
    public Optional<SurveyRecord> find(UUID id) { return Optional.ofNullable(records.get(id)); }
    public List<SurveyRecord> records() { return List.copyOf(records.values()); }

    public void add(SurveyRecord record) {
        if (records.containsKey(record.id()) || record.revision() != 0L || record.state() != SurveyRecord.State.PREPARING
                || records.values().stream().anyMatch(existing -> existing.colony() == record.colony() && existing.active())) {
            throw new IllegalStateException("Survey already active");
        }
        records.put(record.id(), record); setDirty();
    }

    public void replace(SurveyRecord expected, SurveyRecord next) {
        // Compare-and-set: expected must equal the stored record exactly, identity fields must be
        // unchanged and the revision must rise by one.
        if (!expected.equals(records.get(expected.id())) || !expected.id().equals(next.id()) || expected.colony() != next.colony()
                || !expected.owner().equals(next.owner()) || !expected.hut().equals(next.hut()) || !expected.target().equals(next.target())
                || !next.belongsToWorker(expected.worker(), expected.workerUuid())
                || next.revision() != expected.revision() + 1L) throw new IllegalStateException("Stale or changed survey identity");
        // An unchanged state means one candidate advance; example: stored SEARCHING revision 4
        // with inspected 2 accepts revision 5 with inspected 3 but rejects inspected 4.
        SurveyRecord legal = expected.state() == next.state() ? expected.advanceCandidate() : expected.next(next.state());
        if (!legal.equals(next)) throw new IllegalStateException("Invalid survey progress");
        records.put(next.id(), next); setDirty();
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 1); ListTag list = new ListTag();
        // samples is always written, as an empty journal when none exists; cargo, site search and
        // discovery are written only when present.
        records.values().forEach(r -> { CompoundTag entry = r.save(); entry.put("samples", samples(r.id()).save()); if (cargo.containsKey(r.id())) entry.put("cargo", cargo(r.id())); if (sites.containsKey(r.id())) entry.put("siteSearch", sites.get(r.id()).save()); if (discoveries.containsKey(r.id())) entry.put("discovery", discoveries.get(r.id()).save()); list.add(entry); });
        tag.put("surveys", list); return tag;
    }
    public static SurveySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.getInt("version") != 1) throw new IllegalArgumentException("Unsupported survey data");
        SurveySavedData data = new SurveySavedData(); ListTag list = tag.getList("surveys", Tag.TAG_COMPOUND);
        if (list.size() > 4096) throw new IllegalArgumentException("Too many surveys");
        // Samples are loaded before discovery and site data because both are checked against the
        // journal; a repeated id throws.
        for (Tag raw : list) { CompoundTag entry = (CompoundTag) raw; SurveyRecord r = SurveyRecord.load(entry); if (data.records.putIfAbsent(r.id(), r) != null) throw new IllegalArgumentException("Duplicate survey"); data.samples.put(r.id(), SampleJournal.load(entry.getCompound("samples"))); if (entry.contains("discovery")) { DiscoveryEvidence evidence = DiscoveryEvidence.load(entry.getCompound("discovery")); evidence.verify(r, data.samples(r.id())); data.discoveries.put(r.id(), evidence); } if (entry.contains("siteSearch")) { SurveySiteSearch site = SurveySiteSearch.load(entry.getCompound("siteSearch")); SampleJournal sample = data.samples(r.id()); if (sample.count() < 1 || sample.pending().isPresent() || !sample.source().equals(site.source())) throw new IllegalArgumentException("Saved site evidence changed"); data.sites.put(r.id(), site); } if (entry.contains("cargo")) data.cargo.put(r.id(), entry.getCompound("cargo").copy()); }
        // Colony uniqueness is checked after all records load, since any entry may conflict with a
        // later one.
        HashSet<Integer> active = new HashSet<>(); for (SurveyRecord r : data.records.values()) if (r.active() && !active.add(r.colony())) throw new IllegalArgumentException("Multiple active colony surveys");
        return data;
    }
}
