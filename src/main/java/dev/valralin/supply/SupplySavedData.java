/*
 * Holds one supply network per dimension in the level's data storage, saved together with the
 * dimension id. `get` loads an existing tag, rejecting one written for another dimension, or else
 * creates an empty network. That empty path throws if the data file is already on disk, so a file
 * that failed to load is not replaced by a fresh network. The network's dirty callback is this
 * object's `setDirty`, so network changes get saved.
 */
package dev.valralin.supply;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Per-dimension saved data holding the supply network. */
public final class SupplySavedData extends SavedData {
    private static final String KEY = "valralin_supply";
    private final String dimension;
    /**
     * Not final because `load` swaps in the network read from the tag.
     */
    private SupplyNetwork network;

    private SupplySavedData(String dimension) {
        this.dimension = dimension;
        network = new SupplyNetwork(this::setDirty);
    }

    public SupplyNetwork network() { return network; }

    public static SupplySavedData get(ServerLevel level) {
        String dimension = level.dimension().location().toString();
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
            () -> {
                // The same file the data storage uses for `KEY`, resolved inside this dimension's
                // storage folder.
                Path file = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data/valralin_supply.dat");
                if (Files.exists(file)) throw new IllegalStateException("Supply data could not be loaded; preserve for recovery: " + file);
                return new SupplySavedData(dimension);
            },
            (tag, registries) -> load(tag, registries, dimension)), KEY);
    }

    private static SupplySavedData load(CompoundTag tag, HolderLookup.Provider registries, String dimension) {
        if (!tag.contains("dimension", Tag.TAG_STRING) || !dimension.equals(tag.getString("dimension")) || !tag.contains("network", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Invalid supply dimension/network");
        SupplySavedData data = new SupplySavedData(dimension);
        // The loaded network is bound to the new instance's `setDirty`, not the placeholder's.
        data.network = SupplyNetwork.load(tag.getCompound("network"), registries, data::setDirty);
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension); tag.put("network", network.save(registries)); return tag;
    }
}
