/*
 * Holds the per-owner and per-outpost caps for remote settlements, read from a NeoForge config
 * spec whose ranges equal the constructor's bounds.
 */
package dev.valralin.remote;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

public record RemoteLimits(int developing, int active, int chunks, int endpointChunks) {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.IntValue DEVELOPING = BUILDER
            .defineInRange("remote.developingPerOwner", 1, 0, 1);
    private static final ModConfigSpec.IntValue ACTIVE = BUILDER
            .defineInRange("remote.activePerOwner", 2, 0, 2);
    private static final ModConfigSpec.IntValue CHUNKS = BUILDER
            .defineInRange("remote.chunksPerOutpost", 49, 0, 49);
    private static final ModConfigSpec.IntValue ENDPOINTS = BUILDER
            .defineInRange("remote.homeEndpointChunksPerOwner", 16, 0, 16);
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Rejects any value outside its bound; for example, chunks of 50 or developing of 2 throws
     * IllegalArgumentException.
     */
    public RemoteLimits {
        if (developing < 0 || developing > 1 || active < 0 || active > 2
                || chunks < 0 || chunks > 49 || endpointChunks < 0 || endpointChunks > 16) {
            throw new IllegalArgumentException("Remote limits exceed supported bounds");
        }
    }

    /**
     * The server is only null-checked; the values come from the static config entries.
     */
    public static RemoteLimits forServer(MinecraftServer server) {
        Objects.requireNonNull(server);
        return new RemoteLimits(DEVELOPING.get(), ACTIVE.get(), CHUNKS.get(), ENDPOINTS.get());
    }

    /**
     * Matches the config defaults, which are also each field's upper bound.
     */
    public static RemoteLimits defaults() {
        return new RemoteLimits(1, 2, 49, 16);
    }
}
