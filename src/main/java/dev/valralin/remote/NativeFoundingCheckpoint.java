/*
 * Forces a full level save and a MineColonies colony backup, then reads back this colony's file
 * from minecolonies/<namespace>/<path>/colony<id>.dat under the world root. It compares that file
 * with a fresh in-memory write of the colony. A mismatch or read error throws
 * IllegalStateException, so FoundingTravel.reconcile advances a journey only when the colony's
 * on-disk state equals memory.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.util.BackUpHelper;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class NativeFoundingCheckpoint {
    private NativeFoundingCheckpoint() {}

    public static void save(ServerLevel level, IColony colony) {
        level.save(null, true, false);
        BackUpHelper.saveColonies(level.registryAccess());
        CompoundTag expected = new CompoundTag();
        colony.write(expected, level.registryAccess());
        ResourceLocation dimension = level.dimension().location();
        Path path = level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("minecolonies")
                .resolve(dimension.getNamespace())
                .resolve(dimension.getPath())
                .resolve("colony" + colony.getID() + ".dat");
        try {
            if (!expected.equals(NbtIo.read(path))) {
                throw new IllegalStateException("Native founding colony save verification failed");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Native founding colony save failed", exception);
        }
    }
}
