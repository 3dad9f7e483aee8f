/*
 * Builds the NBT snapshot that a surveyor hut's menu displays. It lists every catalog resource
 * with its display item, tool label, unlock evidence and any gathering offer. It also adds up to
 * 32 recent completed discoveries. The current job is then written in stages: a discovery from
 * this hut, then a notice if another hut's discovery is running, then a gathering job. Each stage
 * writes the same keys, such as "kind", "status" and "active", so a later stage replaces an
 * earlier one, and the order of the stages decides what the player sees.
 */
package dev.valralin.menu;

import dev.valralin.surveyor.BuildingSurveyor;
import dev.valralin.surveyor.DiscoveryEvidence;
import dev.valralin.surveyor.GatheringCatalog;
import dev.valralin.surveyor.GatheringOffer;
import dev.valralin.surveyor.GatheringRecord;
import dev.valralin.surveyor.GatheringSavedData;
import dev.valralin.surveyor.SampleJournal;
import dev.valralin.surveyor.SurveyRecord;
import dev.valralin.surveyor.SurveyResource;
import dev.valralin.surveyor.SurveyResourceCatalog;
import dev.valralin.surveyor.SurveySavedData;
import dev.valralin.surveyor.SurveyService;
import dev.valralin.surveyor.SurveyorAccess;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class SurveyMenuService {
    private SurveyMenuService() {}

    public static CompoundTag view(ServerPlayer actor, int colony, BlockPos position) {
        // The returned hut is used only below, to pick the default status from its assigned
        // worker.
        BuildingSurveyor hut = SurveyorAccess.require(actor, colony, position);
        SurveySavedData discoveries = SurveySavedData.get(actor.serverLevel());
        CompoundTag tag = new CompoundTag();
        tag.putLong("hut", position.asLong());

        ListTag resources = new ListTag();
        for (SurveyResource resource : SurveyResourceCatalog.all()) {
            CompoundTag row = new CompoundTag();
            ItemStack item = new ItemStack(BuiltInRegistries.ITEM.get(resource.item()));
            row.putString("target", resource.item().toString());
            row.putString("name", item.getHoverName().getString());
            row.put("item", item.save(actor.registryAccess()));
            // Only HAND and AXE have their own labels; every other tool value is shown as
            // "Shears".
            row.putString("tool", resource.tool() == SurveyResource.Tool.HAND ? "No tool"
                : resource.tool() == SurveyResource.Tool.AXE ? "Axe" : "Shears");
            Optional<DiscoveryEvidence> evidence = discoveries.unlocked(
                actor.getUUID(), colony, resource.item());
            row.putBoolean("unlocked", evidence.isPresent());
            // The biome is written only for unlocked resources, so clients must treat it as
            // optional.
            evidence.ifPresent(found -> row.putString("biome", found.biome().toString()));
            Optional<GatheringOffer> offer = GatheringCatalog.find(resource.item());
            row.putBoolean("gatherable", offer.isPresent());
            offer.ifPresent(value -> {
                row.putInt("yield", value.count());
                row.putInt("durationTicks", value.ticks());
                row.putInt("bread", value.bread());
                row.putInt("wear", value.wear());
            });
            resources.add(row);
        }
        tag.put("resources", resources);
        // This is only the default status; the job sections below may replace it.
        tag.putString("status", SurveyorAccess.worker(hut).isEmpty()
            ? "Assign a healthy Explorer in the Workers tab."
            : "Ready. Discover first, then gather from known biomes.");

        // Each matching record writes the same top-level keys, so the last matching record in the
        // list is the one shown.
        for (SurveyRecord r : SurveySavedData.get(actor.serverLevel()).records()) {
            if (r.colony() != colony || !r.hut().equals(position) || !r.owner().equals(actor.getUUID())) continue;
            tag.putString("kind", "discovery");
            tag.putUUID("id", r.id());
            tag.putLong("revision", r.revision());
            tag.putBoolean("active", r.active());
            tag.putBoolean("returning", r.state() == SurveyRecord.State.RETURNING);
            tag.putBoolean("recovery", r.state() == SurveyRecord.State.RECOVERY_REQUIRED);
            tag.putString("target", r.target().toString());
            tag.putString("status", r.state() == SurveyRecord.State.COMPLETE
                ? "Discovery complete. Samples delivered."
                : SurveyService.status(actor.serverLevel(), r.id()));
            SampleJournal journal = SurveySavedData.get(actor.serverLevel()).samples(r.id());
            // "source" and "collected" appear only after at least one sample exists, because an
            // empty journal has no source position.
            if (journal.count() > 0) {
                tag.putLong("source", journal.source().asLong());
                tag.putInt("collected", journal.count());
            }
        }

        // Newest completed discoveries first, at most 32.
        ListTag findings = new ListTag();
        List<SurveyRecord> records = SurveySavedData.get(actor.serverLevel()).records();
        // Records still waiting for samples are skipped and do not count toward the 32-row limit.
        for (int i = records.size() - 1; i >= 0 && findings.size() < 32; i--) {
            SurveyRecord r = records.get(i);
            if (r.colony() != colony || !r.owner().equals(actor.getUUID())
                || r.state() != SurveyRecord.State.COMPLETE) continue;
            SampleJournal samples = SurveySavedData.get(actor.serverLevel()).samples(r.id());
            if (samples.pending().isPresent()) continue;
            CompoundTag row = new CompoundTag();
            ItemStack item = new ItemStack(BuiltInRegistries.ITEM.get(r.target()));
            row.putUUID("id", r.id());
            row.putString("target", r.target().toString());
            row.putString("name", item.getHoverName().getString());
            row.put("item", item.save(actor.registryAccess()));
            row.putInt("collected", samples.count());
            row.putString("evidence", samples.count() > 0
                ? "Collected " + samples.count() + " real samples"
                : "No samples found within the search budget");
            if (samples.count() > 0) {
                row.putLong("source", samples.source().asLong());
            }
            // The unlock must come from this exact survey, so a resource unlocked by a different
            // survey shows "Rediscover" here.
            Optional<DiscoveryEvidence> evidence = discoveries.unlocked(
                actor.getUUID(), colony, r.target()).filter(q -> q.survey().equals(r.id()));
            row.putString("production", evidence.isPresent()
                ? GatheringCatalog.find(r.target()).isPresent()
                ? "Simulated gathering unlocked." : "Discovery only; no gathering offer."
                : "Rediscover this resource to unlock gathering.");
            evidence.ifPresent(q -> row.putString("biome", q.biome().toString()));
            // Both flags are always false in this view.
            row.putBoolean("renewable", false);
            row.putBoolean("readyToFound", false);
            findings.add(row);
        }
        tag.put("findings", findings);

        // This finds the first active discovery by this actor in the colony, from any hut.
        Optional<SurveyRecord> activeDiscovery = discoveries.records().stream()
            .filter(r -> r.colony() == colony && r.active() && r.owner().equals(actor.getUUID()))
            .findFirst();
        // A discovery at this hut was already written by the record loop, so only one from another
        // hut adds this notice.
        if (activeDiscovery.isPresent() && !activeDiscovery.get().hut().equals(position)) {
            tag.putBoolean("active", true);
            tag.putBoolean("otherHut", true);
            tag.putString("status", "An Explorer is already travelling from another hut.");
        }
        // If no gathering data has been saved yet, this section adds nothing.
        GatheringSavedData.existing(actor.serverLevel()).ifPresent(data -> {
            List<GatheringRecord> recordsHere = data.records().stream()
                .filter(r -> r.colony() == colony && r.owner().equals(actor.getUUID())
                && r.hut().equals(position)).toList();
            // This is the colony's active gathering, kept only if the actor owns it; it may run
            // from another hut.
            Optional<GatheringRecord> active = data.active(colony)
                .filter(r -> r.owner().equals(actor.getUUID()));
            // With no active job, the last gathering record for this hut is shown instead.
            GatheringRecord shown = active.orElse(recordsHere.isEmpty()
                ? null : recordsHere.getLast());
            // A finished gathering does not hide a discovery that has already set "active"; a
            // missing key reads as false, so a finished gathering still shows when no discovery is
            // running.
            if (shown == null || (!active.isPresent() && tag.getBoolean("active"))) return;
            tag.putString("kind", "gathering");
            tag.putUUID("id", shown.id());
            tag.putLong("revision", shown.revision());
            tag.putBoolean("active", shown.active());
            // This is true when the shown gathering is the active job of a different hut.
            tag.putBoolean("otherHut", !shown.hut().equals(position));
            tag.putBoolean("returning", shown.state() == GatheringRecord.State.RETURNING);
            tag.putBoolean("recovery", shown.state() == GatheringRecord.State.RECOVERY_REQUIRED);
            tag.putInt("remainingTicks", shown.remaining());
            tag.putBoolean("repeat", shown.repeat());
            tag.putString("status", shown.status());
        });
        return tag;
    }
}
