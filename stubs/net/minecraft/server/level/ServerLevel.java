// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;

    /** Creates the level and adds it to the server. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.getRecipeManager());
        this.server = server;
        this.dataStorage = new DimensionDataStorage(DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"), registryAccess());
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
        dataStorage.save();
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        ChunkPos pos = new ChunkPos(x, z);
        if (forced) chunkSource.addRegionTicket(ServerChunkCache.FORCED, pos, 0, pos);
        else chunkSource.removeRegionTicket(ServerChunkCache.FORCED, pos, 0, pos);
        return true;
    }

    boolean unloadChunk(ChunkPos pos) { return chunks.remove(pos) != null; }
}
