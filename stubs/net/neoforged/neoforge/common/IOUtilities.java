// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class IOUtilities {
    private IOUtilities() {}

    /** Writes to a temporary file beside the target, then moves it over the target atomically. */
    public static void writeNbtCompressed(CompoundTag tag, Path path) throws IOException {
        Path temp = Files.createTempFile(path.toAbsolutePath().getParent(), path.getFileName().toString(), ".tmp");
        try {
            NbtIo.writeCompressed(tag, temp);
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Saved data here is written synchronously on the caller's thread, so no IO work is ever pending. */
    public static void waitUntilIOWorkerComplete() {}
}
