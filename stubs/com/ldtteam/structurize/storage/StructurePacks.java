// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.storage;

import com.google.gson.JsonParser;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.blueprints.v1.BlueprintUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Style packs by name; blueprints are read from the pack folder on each request. */
public final class StructurePacks {
    public static final Map<String, StructurePackMeta> packMetas = new LinkedHashMap<>();

    private StructurePacks() {}

    /** Registers every folder directly under root (and root itself) holding a pack.json with a "name". */
    public static void discoverPacks(Path root) {
        try (Stream<Path> folders = Stream.concat(Stream.of(root), Files.list(root))) {
            for (Path folder : folders.filter(f -> Files.isRegularFile(f.resolve("pack.json"))).toList()) {
                String name = JsonParser.parseString(Files.readString(folder.resolve("pack.json"))).getAsJsonObject().get("name").getAsString();
                packMetas.put(name, new StructurePackMeta(name, folder.toAbsolutePath()));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static StructurePackMeta getStructurePack(String name) { return packMetas.get(name); }

    /** The blueprint at path (relative to the pack folder), or null when the pack or file is missing. */
    public static Blueprint getBlueprint(String packName, String path, HolderLookup.Provider registries) {
        StructurePackMeta pack = packMetas.get(packName);
        if (pack == null) return null;
        Path file = pack.getPath().resolve(path).normalize();
        if (!file.startsWith(pack.getPath()) || !Files.isRegularFile(file)) return null;
        try {
            Blueprint bp = BlueprintUtil.readBlueprintFromNBT(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()), registries);
            String fileName = file.getFileName().toString();
            return bp.setName(fileName).setFileName(fileName).setFilePath(pack.getPath().relativize(file.getParent())).setPackName(packName);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
