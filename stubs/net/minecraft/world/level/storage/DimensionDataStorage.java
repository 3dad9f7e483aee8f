// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A dimension's saved data, cached by name and kept in data/<name>.dat under the dimension's folder. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        if (!cache.containsKey(name)) cache.put(name, read(factory, name));
        return (T) cache.get(name);
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        // The stored tag is deserialized as read, with no data-fixer upgrade by its DataVersion,
        // which Minecraft applies before deserializing.
        try { return factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries); }
        catch (Exception e) { LOGGER.error("Error loading saved data: {}", name, e); return null; }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }
    public Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    public void save() { cache.forEach((name, data) -> { if (data != null) data.save(getDataFile(name), registries); }); }
}
