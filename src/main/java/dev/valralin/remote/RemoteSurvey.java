/*
 * Picks the next site centre for a development's survey by mapping an index handed out by
 * RemoteDevelopmentData onto a grid of chunks. status applies the same grid arithmetic to report
 * whether the survey has run out of candidates.
 */
package dev.valralin.remote;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Walks candidate site centres across a development's allowed area. */
public final class RemoteSurvey {
    private RemoteSurvey() {}

    public static Optional<BlockPos> next(ServerLevel level, UUID development) {
        var data = RemoteDevelopmentData.get(level);
        var draft = data.find(development).orElseThrow(() -> new IllegalArgumentException("Missing survey proposal")).draft();
        BoundingBox allowed = draft.request().allowedArea();
        // Candidate centre chunks keep a three-chunk margin of whole chunks inside the allowed area.
        int minX = Math.floorDiv(allowed.minX() + 15, 16) + 3;
        int minZ = Math.floorDiv(allowed.minZ() + 15, 16) + 3;
        int maxX = Math.floorDiv(allowed.maxX() - 15, 16) - 3;
        int maxZ = Math.floorDiv(allowed.maxZ() - 15, 16) - 3;
        long width = Math.max(0, (long) maxX - minX + 1), height = Math.max(0, (long) maxZ - minZ + 1);
        // At most 256 candidates are tried per survey.
        int attempts = (int) Math.min(256L, width * height);
        OptionalInt attempt = data.advanceSurvey(development, level.getGameTime(), attempts);
        if (attempt.isEmpty()) return Optional.empty();
        // The index is read row by row: with a width of 10, index 13 gives chunkX = minX + 3 and
        // chunkZ = minZ + 1.
        int chunkX = minX + (int) (attempt.getAsInt() % width), chunkZ = minZ + (int) (attempt.getAsInt() / width);
        // An unloaded chunk in the 7×7 footprint yields no candidate rather than loading terrain.
        for (int x = chunkX - 3; x <= chunkX + 3; x++)
            for (int z = chunkZ - 3; z <= chunkZ + 3; z++) if (!level.hasChunk(x, z)) return Optional.empty();
        // The centre block of the chunk, keeping the request's Y.
        return Optional.of(new BlockPos(chunkX * 16 + 8, draft.request().center().getY(), chunkZ * 16 + 8));
    }

    public static String status(ServerLevel level, UUID development) {
        var data = RemoteDevelopmentData.get(level);
        var allowed = data.find(development).orElseThrow().draft().request().allowedArea();
        // Gives the same grid size as next: lastChunk - firstChunk - 5 equals the width left after
        // the two three-chunk margins. The product is then capped at 256.
        long total = Math.max(0, (long) Math.floorDiv(allowed.maxX() - 15, 16) - Math.floorDiv(allowed.minX() + 15, 16) - 5)
                * Math.max(0, (long) Math.floorDiv(allowed.maxZ() - 15, 16) - Math.floorDiv(allowed.minZ() + 15, 16) - 5);
        total = Math.min(256L, total);
        return data.survey(development).index() >= total ? "No suitable site found" : "Surveying explored terrain";
    }
}
