/*
 * Tracks a short search for a site near a point of survey evidence. Up to nine candidates, in a
 * fixed pattern around source, are checked in order. Each checked result yields a new record with
 * inspected one higher, until a site is found or all nine have been used. The constructor enforces
 * the bounds, and the state round-trips through NBT under version 1.
 */
package dev.valralin.surveyor;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record SurveySiteSearch(
        BlockPos source,
        int inspected,
        Optional<BlockPos> site,
        String reason) {

    public static final int LIMIT = 9;

    /**
     * Rules: inspected runs from 0 to 9, reason is at most 512 characters, a site needs at least
     * one inspection, and a site lies within 64 blocks of source on X and Z. The long casts keep
     * the subtraction from overflowing int.
     */
    public SurveySiteSearch {
        source = Objects.requireNonNull(source).immutable();
        site = Objects.requireNonNull(site).map(BlockPos::immutable);
        Objects.requireNonNull(reason);
        if (inspected < 0 ||
            inspected > LIMIT ||
            reason.length() > 512 ||
            site.isPresent() && inspected == 0) {

            throw new IllegalArgumentException("Invalid site search");
        }
        if (site.isPresent()) {
            var found = site.orElseThrow();
            if (Math.abs((long)found.getX() - source.getX()) > 64 ||
                Math.abs((long)found.getZ() - source.getZ()) > 64) {

                throw new IllegalArgumentException("Site is too far from survey evidence");
            }
        }
    }

    public static SurveySiteSearch start(BlockPos source) {
        return new SurveySiteSearch(source, 0, Optional.empty(), "");
    }

    public boolean complete() {
        return site.isPresent() || inspected == LIMIT;
    }

    public BlockPos candidate() {
        if (complete()) {
            throw new IllegalStateException("Site search finished");
        }
        // Entries are 32-block steps on X and Z. For example, inspected 5 gives source+(32, 0,
        // 32). Every offset stays inside the 64-block limit, and Y is unchanged.
        int[][] offsets = {
                {0, 0}, {32, 0}, {0, 32}, {-32, 0}, {0, -32},
                {32, 32}, {-32, 32}, {-32, -32}, {32, -32}
        };
        return source.offset(offsets[inspected][0], 0, offsets[inspected][1]);
    }

    public SurveySiteSearch checked(Optional<BlockPos> found, String why) {
        if (complete()) {
            throw new IllegalStateException("Site search finished");
        }
        // Only X and Z must equal the candidate, so a found site may sit at any height. An
        // overlong why is cut to 512 characters rather than rejected.
        if (found.isPresent() &&
            (found.orElseThrow().getX() != candidate().getX() ||
             found.orElseThrow().getZ() != candidate().getZ())) {

            throw new IllegalArgumentException("Result does not match inspected candidate");
        }
        return new SurveySiteSearch(
                source,
                inspected + 1,
                found,
                why.length() > 512 ? why.substring(0, 512) : why);
    }

    public CompoundTag save() {
        var t = new CompoundTag();
        t.putInt("version", 1);
        t.putLong("source", source.asLong());
        t.putInt("inspected", inspected);
        site.ifPresent(p -> t.putLong("site", p.asLong()));
        t.putString("reason", reason);
        return t;
    }

    public static SurveySiteSearch load(CompoundTag t) {
        // Requires version 1 and correctly typed keys; a present site must be a long. The
        // constructor then rechecks the ranges.
        if (t.getInt("version") != 1 ||
            !t.contains("source", Tag.TAG_LONG) ||
            !t.contains("inspected", Tag.TAG_INT) ||
            !t.contains("reason", Tag.TAG_STRING) ||
            t.contains("site") && !t.contains("site", Tag.TAG_LONG)) {

            throw new IllegalArgumentException("Invalid saved site search");
        }
        return new SurveySiteSearch(
                BlockPos.of(t.getLong("source")),
                t.getInt("inspected"),
                t.contains("site") ? Optional.of(BlockPos.of(t.getLong("site"))) : Optional.empty(),
                t.getString("reason"));
    }
}
