// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.managers.RecipeManager;
import com.minecolonies.core.util.BackUpHelper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** The colony manager singleton: colonies by id, their chunk claims, the recipe and compatibility managers. */
public final class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();
    /** Chunks claimed around a new colony's centre (MineColonies' default claim radius is larger). */
    public static int CLAIM_RADIUS = 2;

    private final TreeMap<Integer, Colony> colonies = new TreeMap<>();
    private final RecipeManager recipes = new RecipeManager();
    private final CompatibilityManager compatibility = new CompatibilityManager();

    private record Claim(int getOwningColony) implements IChunkClaimData {}

    @Override
    public IColony getColonyByDimension(int id, ResourceKey<Level> dimension) {
        Colony colony = colonies.get(id);
        return colony != null && colony.getDimension().equals(dimension) ? colony : null;
    }

    @Override
    public IColony getColonyByPosFromWorld(Level level, BlockPos pos) {
        IChunkClaimData claim = getClaimData(level.dimension(), new ChunkPos(pos));
        return claim.getOwningColony() == 0 ? null : getColonyByDimension(claim.getOwningColony(), level.dimension());
    }

    @Override
    public IChunkClaimData getClaimData(ResourceKey<Level> dimension, ChunkPos pos) {
        // An owner is found by scanning every colony's claim set, and an unclaimed chunk gives a
        // Claim whose colony id is 0. MineColonies instead reads the claim data kept on the chunk
        // itself.
        for (Colony colony : colonies.values())
            if (colony.getDimension().equals(dimension) && colony.owns(pos)) return new Claim(colony.getID());
        return new Claim(0);
    }

    @Override public CompatibilityManager getCompatibilityManager() { return compatibility; }
    @Override public IRecipeManager getRecipeManager() { return recipes; }

    @Override
    public Colony createColony(ServerLevel level, BlockPos pos, Player owner, String name, String pack) {
        int id = colonies.isEmpty() ? 1 : colonies.lastKey() + 1;
        Colony colony = new Colony(id, level).init(name, pos, owner.getUUID(), owner.getName().getString(), pack);
        colonies.put(id, colony);
        ChunkPos center = new ChunkPos(pos);
        for (int x = -CLAIM_RADIUS; x <= CLAIM_RADIUS; x++)
            for (int z = -CLAIM_RADIUS; z <= CLAIM_RADIUS; z++)
                if (getClaimData(level.dimension(), new ChunkPos(center.x + x, center.z + z)).getOwningColony() == 0)
                    colony.claim(new ChunkPos(center.x + x, center.z + z), true);
        return colony;
    }

    @Override
    public List<IColony> getColonies(Level level) {
        List<IColony> result = new ArrayList<>();
        for (Colony colony : colonies.values()) if (colony.getDimension().equals(level.dimension())) result.add(colony);
        return result;
    }

    public List<Colony> getAllColonies() { return List.copyOf(colonies.values()); }

    /** Ticks every colony of the level; the host calls this once per server level tick. */
    public void tick(ServerLevel level) {
        for (Colony colony : List.copyOf(colonies.values())) if (colony.getWorld() == level) colony.onWorldTick();
    }

    /** Loads the colonies saved by BackUpHelper.saveColonies for this level (host: on level load). */
    public void load(ServerLevel level) {
        // Colonies are rebuilt only from colony*.dat files in BackUpHelper's folder. MineColonies
        // keeps its colonies with the level's own saved data and reads such files when restoring
        // backups.
        Path folder = BackUpHelper.folder(level);
        if (!Files.isDirectory(folder)) return;
        try (var files = Files.list(folder)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                if (!name.startsWith("colony") || !name.endsWith(".dat")) continue;
                CompoundTag tag = NbtIo.read(file);
                Colony colony = new Colony(tag.getInt("id"), level);
                colonies.put(colony.getID(), colony);
                colony.read(tag, level.registryAccess());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
