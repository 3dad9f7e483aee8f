package dev.valralin.surveyor;

import net.minecraft.server.level.ServerLevel;

/** Shared admission rule for survey and gathering expeditions. */
public final class ExpeditionAccess {
    private ExpeditionAccess() {}

    /** Rejects a colony that already has an active survey or gathering expedition. */
    public static void requireIdle(ServerLevel level, int colony) {
        // A colony is busy if it has an active survey record or an active gathering. Missing saved
        // data counts as idle.
        boolean busy = SurveySavedData.existing(level).stream()
                .flatMap(data -> data.records().stream())
                .anyMatch(record -> record.colony() == colony && record.active())
                || GatheringSavedData.existing(level)
                .flatMap(data -> data.active(colony)).isPresent();
        if (busy) {
            throw new IllegalStateException("This colony already has an active expedition");
        }
    }
}
