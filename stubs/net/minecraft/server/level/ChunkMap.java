// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** The chunk storage: one compressed file per chunk, region/c.<x>.<z>.dat under the dimension's folder. */
public class ChunkMap {
    private final Path folder;

    ChunkMap(Path folder) { this.folder = folder; }

    private Path file(ChunkPos pos) { return folder.resolve("c." + pos.x + "." + pos.z + ".dat"); }

    void write(ChunkPos pos, CompoundTag tag) {
        try { Files.createDirectories(folder); NbtIo.writeCompressed(tag, file(pos)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        // Completes before returning, on the calling thread, where Minecraft reads on its IO
        // worker.
        try { return CompletableFuture.completedFuture(Files.exists(file(pos)) ? Optional.of(NbtIo.readCompressed(file(pos), NbtAccounter.unlimitedHeap())) : Optional.empty()); }
        catch (IOException e) { return CompletableFuture.failedFuture(e); }
    }

    List<CompoundTag> readAll() {
        List<CompoundTag> all = new ArrayList<>();
        if (!Files.isDirectory(folder)) return all;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path f : files.sorted().toList()) all.add(NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return all;
    }
}
