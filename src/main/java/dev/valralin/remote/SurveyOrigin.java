/*
 * A record joining a survey id, a sample source position and a production profile. It can re-check
 * itself against stored survey data and round-trip through NBT. verify requires a completed
 * survey, while verifyEvidence with inspection also accepts one still searching.
 */
package dev.valralin.remote;

import dev.valralin.surveyor.SampleJournal;
import dev.valralin.surveyor.SurveyRecord;
import dev.valralin.surveyor.SurveySavedData;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/** Verifiable historical fact joining one contiguous search to one production intake. */
public record SurveyOrigin(UUID survey, BlockPos source, ProductionProfile profile) {
    public SurveyOrigin {
        Objects.requireNonNull(survey);
        // The immutable copy keeps a mutable position passed in from changing the record later.
        source = Objects.requireNonNull(source).immutable();
        Objects.requireNonNull(profile);
    }

    public void verify(ServerLevel level, UUID owner, int colony) {
        verifyEvidence(level, owner, colony, false);
    }

    void verifyEvidence(ServerLevel level, UUID owner, int colony, boolean inspection) {
        SurveySavedData data = SurveySavedData.get(level);
        SurveyRecord r = data.find(survey).orElseThrow(
            () -> new IllegalArgumentException("Survey report is unavailable"));
        SampleJournal samples = data.samples(survey);
        // Inspection also accepts a survey that is still searching; verify never does.
        boolean validState = r.state() == SurveyRecord.State.COMPLETE
            || inspection && r.state() == SurveyRecord.State.SEARCHING;
        // The owner, colony and target must match. The sample journal must have at least one
        // sample, none pending, and the same source.
        if (!r.owner().equals(owner) || r.colony() != colony || !validState
            || !r.target().equals(profile.target()) || samples.pending().isPresent()
            || samples.count() < 1 || !samples.source().equals(source)) {
            throw new IllegalArgumentException("Completed survey evidence changed");
        }
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // load accepts only version 1 and rejects tags missing any field.
        t.putInt("version", 1);
        t.putUUID("survey", survey);
        t.putLong("source", source.asLong());
        t.put("profile", profile.save());
        return t;
    }

    public static SurveyOrigin load(CompoundTag t) {
        if (t.getInt("version") != 1 || !t.hasUUID("survey")
            || !t.contains("source", Tag.TAG_LONG) || !t.contains("profile", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid survey origin");
        }
        return new SurveyOrigin(t.getUUID("survey"),
            BlockPos.of(t.getLong("source")), ProductionProfile.load(t.getCompound("profile")));
    }
}
