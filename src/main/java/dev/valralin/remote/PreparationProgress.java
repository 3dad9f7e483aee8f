/*
 * Tracks a site's camp preparation as a stage, its terrain work journal and a flag for an
 * inventory step in progress. The compact constructor rejects inconsistent combinations. uncertain
 * marks the in-between states, and save and load round-trip the record through versioned NBT.
 */
package dev.valralin.remote;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public record PreparationProgress(Stage stage, SitePreparationJournal work, boolean inventoryPending) {
    public enum Stage { PLACING, CAMP_READY, HANDOFF_INTENT, HANDED_OVER, CLEANUP_INTENT, COMPLETE }

    public PreparationProgress(Stage stage, SitePreparationJournal work) {
        this(stage, work, false);
    }
    public PreparationProgress {
        stage = Objects.requireNonNull(stage);
        work = Objects.requireNonNull(work);
        // An inventory intent is allowed only at CAMP_READY, and only when the terrain work is
        // neither pending nor cancelled.
        if (inventoryPending && (stage != Stage.CAMP_READY || work.pending() || work.cancelled())) {
            throw new IllegalArgumentException("Invalid camp inventory intent");
        }
        // Relies on declaration order: HANDOFF_INTENT and every later stage require finished
        // terrain, so reordering the constants changes this rule.
        if (stage.ordinal() >= Stage.HANDOFF_INTENT.ordinal() && !work.finished()) {
            throw new IllegalArgumentException("Camp handoff before terrain completion");
        }
    }
    /**
     * True in PLACING or either intent stage, or while inventory or terrain work is pending.
     * CAMP_READY, HANDED_OVER and COMPLETE count as settled only when nothing is pending.
     */
    public boolean uncertain() {
        return inventoryPending || work.pending() || stage == Stage.PLACING
                || stage == Stage.HANDOFF_INTENT || stage == Stage.CLEANUP_INTENT;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("version", 1);
        t.putString("stage", stage.name());
        t.put("work", work.save());
        t.putBoolean("inventoryPending", inventoryPending);
        return t;
    }

    public static PreparationProgress load(CompoundTag t) {
        // A missing version reads as 0 and is rejected along with any value other than 1.
        if (t.getInt("version") != 1) throw new IllegalArgumentException("Unknown preparation progress");
        return new PreparationProgress(Stage.valueOf(t.getString("stage")),
                SitePreparationJournal.load(t.getCompound("work")), t.getBoolean("inventoryPending"));
    }
}
