// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** A server level; its placed blocks, block entities and game time are saved in its folder and loaded back when created. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path folder;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    /** Creates the level, loads what an earlier run saved in its folder and adds it to the server. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.getRecipeManager());
        this.server = server;
        this.folder = DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT));
        this.chunkSource = new ServerChunkCache(this, folder.resolve("region"));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
        load();
        server.addLevel(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public Entity getEntity(UUID id) { return entities.get(id); }
    public List<ServerPlayer> players() { return entities.values().stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList(); }

    /** One game tick. */
    public void tick(BooleanSupplier hasTime) { gameTime++; }

    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        chunkSource.save(flush);
        CompoundTag data = new CompoundTag();
        data.putLong("Time", gameTime);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        // Each level writes a level.dat in its own folder holding only Time, where Minecraft
        // writes one level.dat for the whole world with far more data.
        try { Files.createDirectories(folder); NbtIo.writeCompressed(root, folder.resolve("level.dat")); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        dataStorage.save();
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        ChunkPos pos = new ChunkPos(x, z);
        if (forced) chunkSource.addRegionTicket(ServerChunkCache.FORCED, pos, 0, pos);
        else chunkSource.removeRegionTicket(ServerChunkCache.FORCED, pos, 0, pos);
        // Always true here and never saved, where Minecraft returns whether the forced state
        // changed and keeps forced chunks in saved data.
        return true;
    }

    boolean unloadChunk(ChunkPos pos) { return chunks.remove(pos) != null; }

    /** The saved form of every loaded chunk and every chunk holding placed blocks. */
    Map<ChunkPos, CompoundTag> chunkTags() {
        Map<ChunkPos, CompoundTag> out = new LinkedHashMap<>();
        TreeSet<Long> keys = new TreeSet<>();
        chunks.keySet().forEach(c -> keys.add(c.toLong()));
        blocks.keySet().forEach(p -> keys.add(ChunkPos.asLong(p)));
        for (long key : keys) {
            ChunkPos pos = new ChunkPos(key);
            CompoundTag tag = new CompoundTag();
            tag.putString("Status", ChunkStatus.FULL.toString());
            tag.putInt("xPos", pos.x); tag.putInt("zPos", pos.z); tag.putInt("yPos", getMinBuildHeight() >> 4);
            tag.putLong("LastUpdate", gameTime);
            ListTag states = new ListTag(), blockEntities = new ListTag();
            blocks.forEach((p, state) -> {
                if (ChunkPos.asLong(p) != key) return;
                CompoundTag row = new CompoundTag();
                row.putLong("pos", p.asLong());
                row.put("state", NbtUtils.writeBlockState(state));
                states.add(row);
            });
            for (BlockEntity entity : blockEntitiesIn(pos)) {
                CompoundTag saved = entity.saveWithFullMetadata(registryAccess());
                saved.putBoolean("keepPacked", false);
                blockEntities.add(saved);
            }
            // block_states here is a list of pos and state rows, unlike Minecraft's per-section
            // palette compounds.
            tag.put("block_states", states);
            tag.put("block_entities", blockEntities);
            out.put(pos, tag);
        }
        return out;
    }

    private void load() {
        try {
            Path levelFile = folder.resolve("level.dat");
            if (Files.exists(levelFile)) gameTime = NbtIo.readCompressed(levelFile, NbtAccounter.unlimitedHeap()).getCompound("Data").getLong("Time");
        } catch (IOException e) { throw new UncheckedIOException(e); }
        for (CompoundTag chunk : chunkSource.chunkMap.readAll()) {
            for (Tag t : chunk.getList("block_states", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) t;
                blocks.put(BlockPos.of(row.getLong("pos")), NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), row.getCompound("state")));
                top = Math.max(top, BlockPos.of(row.getLong("pos")).getY());
            }
            for (Tag t : chunk.getList("block_entities", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) t;
                BlockPos pos = new BlockPos(row.getInt("x"), row.getInt("y"), row.getInt("z"));
                BlockEntity entity = BlockEntity.loadStatic(pos, getBlockState(pos), row, registryAccess());
                if (entity != null) setBlockEntity(entity);
            }
        }
    }
}
