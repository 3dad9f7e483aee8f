/*
 * Tracks progress through a fixed number of terrain operations. Each state change returns a new
 * journal: begin marks the operation at the cursor as pending, complete advances the cursor, and
 * cancel stops further progress.
 */
package dev.valralin.remote;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record SitePreparationJournal(UUID site, String fingerprint, int total, int cursor,
        boolean pending, boolean cancelled) {
    /**
     * Rejects a fingerprint that is not 64 lowercase hex characters, a total outside zero to the
     * plan's operation cap, a cursor beyond total, and a pending flag once every operation is
     * done.
     */
    public SitePreparationJournal {
        Objects.requireNonNull(site);
        Objects.requireNonNull(fingerprint);
        if (!fingerprint.matches("[a-f0-9]{64}") || total < 0
                || total > SitePreparationPlan.MAX_OPERATIONS || cursor < 0
                || cursor > total || (pending && cursor == total))
            throw new IllegalArgumentException("Invalid terrain work receipt");
    }

    public static SitePreparationJournal create(UUID site, String fingerprint, int total) {
        return new SitePreparationJournal(site, fingerprint, total, 0, false,
                false);
    }

    public boolean finished() {
        return !cancelled && !pending && cursor == total;
    }

    /**
     * Callers pass the cursor they expect, so a stale caller fails. For total 2, begin(0),
     * complete(0), begin(1), complete(1) reaches cursor 2 and finished.
     */
    public SitePreparationJournal begin(int expectedCursor) {
        if (cancelled || pending || cursor != expectedCursor || cursor == total)
            throw new IllegalStateException(
                    "Terrain work is stale, complete, or needs recovery");
        return new SitePreparationJournal(site, fingerprint, total, cursor,
                true, false);
    }

    /**
     * Only a journal pending at the expected cursor may advance.
     */
    public SitePreparationJournal complete(int expectedCursor) {
        if (cancelled || !pending || cursor != expectedCursor)
            throw new IllegalStateException("No matching pending terrain work");
        return new SitePreparationJournal(site, fingerprint, total, cursor + 1,
                false, false);
    }

    /**
     * The pending flag is kept, so an operation left in flight stays visible; begin and complete
     * then always throw.
     */
    public SitePreparationJournal cancel() {
        return new SitePreparationJournal(site, fingerprint, total, cursor,
                pending, true);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        tag.putUUID("site", site);
        tag.putString("fingerprint", fingerprint);
        tag.putInt("total", total);
        tag.putInt("cursor", cursor);
        tag.putBoolean("pending", pending);
        tag.putBoolean("cancelled", cancelled);
        return tag;
    }

    /**
     * Only the version and the field types are checked here; the fingerprint and the ranges are
     * left to the constructor.
     */
    public static SitePreparationJournal load(CompoundTag tag) {
        if (tag.getInt("version") != 1 || !tag.hasUUID("site")
                || !tag.contains("total", Tag.TAG_INT)
                || !tag.contains("cursor", Tag.TAG_INT)
                || !tag.contains("pending", Tag.TAG_BYTE)
                || !tag.contains("cancelled", Tag.TAG_BYTE))
            throw new IllegalArgumentException("Unknown terrain work journal");
        return new SitePreparationJournal(tag.getUUID("site"),
                tag.getString("fingerprint"), tag.getInt("total"),
                tag.getInt("cursor"), tag.getBoolean("pending"),
                tag.getBoolean("cancelled"));
    }
}
