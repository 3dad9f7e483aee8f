// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.util;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

/** Saves each colony to &lt;world&gt;/minecolonies/&lt;namespace&gt;/&lt;dimension path&gt;/colony&lt;id&gt;.dat (ColonyManager.load reads them). */
public final class BackUpHelper {
    private BackUpHelper() {}

    public static Path folder(ServerLevel level) {
        ResourceLocation dimension = level.dimension().location();
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("minecolonies").resolve(dimension.getNamespace()).resolve(dimension.getPath());
    }

    public static void saveColonies(HolderLookup.Provider provider) {
        for (Colony colony : ColonyManager.INSTANCE.getAllColonies()) {
            Path file = folder(colony.getWorld()).resolve("colony" + colony.getID() + ".dat");
            try {
                Files.createDirectories(file.getParent());
                NbtIo.write(colony.write(new CompoundTag(), provider), file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Claims again the chunks of the colony's centre and buildings. */
    public static void reclaimChunks(Colony colony) {
        colony.claim(new ChunkPos(colony.getCenter()), true);
        for (var pos : colony.getServerBuildingManager().getBuildings().keySet()) colony.claim(new ChunkPos(pos), true);
    }
}
