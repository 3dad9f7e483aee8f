/*
 * Holds the facts one discovery must match: survey id, colony, owner, dimension, biome, target
 * resource and sample source. The constructor rejects nulls, a non-positive colony and any target
 * unknown to SurveyResourceCatalog, and load goes through the constructor, so loaded evidence gets
 * the same checks. verify then compares these facts against a SurveyRecord and its SampleJournal.
 */
package dev.valralin.surveyor;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Prevalidated data required before one learning transaction commits. */
public record DiscoveryEvidence(UUID survey, int colony, UUID owner,
        ResourceLocation dimension, ResourceLocation biome, ResourceLocation target,
        BlockPos source) {
    public DiscoveryEvidence {
        Objects.requireNonNull(survey); Objects.requireNonNull(owner);
        Objects.requireNonNull(dimension); Objects.requireNonNull(biome);
        // The stored position is immutable, so a caller's mutable BlockPos changing later cannot
        // alter the evidence.
        source = Objects.requireNonNull(source).immutable();
        // A colony id of 0 or below is rejected.
        if (colony <= 0 || SurveyResourceCatalog.find(target).isEmpty()) {
            throw new IllegalArgumentException("Invalid discovery evidence");
        }
    }

    /** Verifies the survey, colony, owner, target, source and that samples were taken. */
    public void verify(SurveyRecord record, SampleJournal journal) {
        // Dimension and biome are not compared here; the journal passes when it has either pending
        // samples or a non-zero count, and fails only when both are absent.
        if (!survey.equals(record.id()) || colony != record.colony()
                || !owner.equals(record.owner()) || !target.equals(record.target())
                || !source.equals(journal.source())
                || (journal.pending().isEmpty() && journal.count() == 0)) {
            throw new IllegalArgumentException("Discovery evidence does not match survey");
        }
    }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // load accepts only version 1, so any schema change must raise this value and handle it
        // there.
        tag.putInt("version", 1);
        tag.putUUID("survey", survey); tag.putInt("colony", colony);
        tag.putUUID("owner", owner); tag.putString("dimension", dimension.toString());
        tag.putString("biome", biome.toString());
        // The position is packed with asLong and restored with BlockPos.of.
        tag.putString("target", target.toString()); tag.putLong("source", source.asLong());
        return tag;
    }

    public static DiscoveryEvidence load(CompoundTag tag) {
        // A missing version reads as 0 and is rejected; every field must be present with its exact
        // tag type before parsing.
        if (tag.getInt("version") != 1 || !tag.hasUUID("survey") || !tag.hasUUID("owner")
                || !tag.contains("colony", Tag.TAG_INT) || !tag.contains("source", Tag.TAG_LONG)
                || !tag.contains("dimension", Tag.TAG_STRING)
                || !tag.contains("biome", Tag.TAG_STRING)
                || !tag.contains("target", Tag.TAG_STRING)) {
            throw new IllegalArgumentException("Malformed discovery evidence");
        }
        // ResourceLocation.parse throws on a malformed string, so a bad id fails here instead of
        // producing evidence.
        return new DiscoveryEvidence(tag.getUUID("survey"), tag.getInt("colony"), tag.getUUID("owner"),
                ResourceLocation.parse(tag.getString("dimension")), ResourceLocation.parse(tag.getString("biome")),
                ResourceLocation.parse(tag.getString("target")), BlockPos.of(tag.getLong("source")));
    }
}
