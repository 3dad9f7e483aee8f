/*
 * Inspects an unpacked blueprint pack on disk and confirms by its pack.json name that it is an
 * Arcology pack. For each hut path prefix and each level from 1 to 5, it loads the compressed NBT
 * blueprint, hashes its bytes, and checks its size, anchor and palette against the block registry.
 * Good results become immutable Entry records. Each failure becomes a text diagnostic instead of
 * being thrown, so one broken file does not stop the others. A final walk of the pack looks for
 * any gatehouse blueprint.
 */
package dev.valralin.integration;

import com.google.gson.JsonParser;
import com.ldtteam.structurize.blueprints.v1.BlueprintUtil;

import dev.valralin.remote.ProductionProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ArcologyCatalog {
    /**
     * One checked blueprint: the SHA-256 hex of the raw file bytes, the registry id of the block
     * at the anchor, the level, the x/y/z extents held in a BlockPos, the anchor offset inside
     * those extents, and the palette names the block registry does not contain.
     */
    public record Entry(String relativePath, String sha256, String hutId, int level, BlockPos size, BlockPos anchor,
                        List<String> unresolvedBlocks) {
        public Entry {
            // Copying keeps the record unchanged if the caller later edits its list; List.copyOf
            // also rejects null elements.
            unresolvedBlocks = List.copyOf(unresolvedBlocks);
        }
    }

    public record Inspection(String packName, List<Entry> entries, List<String> diagnostics) {
        public Inspection {
            entries = List.copyOf(entries);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Passes no production profile, so only the five built-in roles are scanned.
     */
    public static Inspection inspect(Path root, HolderLookup.Provider registries) {
        return inspect(root, registries, null);
    }

    public static Inspection inspect(Path root, HolderLookup.Provider registries, ProductionProfile profile) {
        var entries = new ArrayList<Entry>();
        var diagnostics = new ArrayList<String>();
        var name = "";
        try {
            // The real path is resolved first so that the startsWith containment check below
            // compares canonical paths on both sides.
            root = root.toRealPath();
            name = JsonParser.parseString(Files.readString(root.resolve("pack.json"))).getAsJsonObject().get("name").getAsString();
            if (!name.equals("Arcology") && !name.equals("Arcology Horizons")) {
                throw new IllegalArgumentException("Expected Arcology or Arcology Horizons pack");
            }
        } catch (Exception error) {
            // A missing pack.json, a missing name field or a wrong name gives an inspection with
            // no entries and this single diagnostic; the name stays empty if parsing failed.
            return new Inspection(name, entries, List.of("Cannot read Arcology pack: " + error.getMessage()));
        }
        // The map is a mutable copy so a profile can add a role or replace one; each key is a path
        // prefix to which a level digit is appended.
        var roles = new HashMap<>(Map.of(
            "fundamentals/builder", "minecolonies:blockhutbuilder",
            "fundamentals/lumberjack", "minecolonies:blockhutlumberjack",
            "fundamentals/citizen", "minecolonies:blockhutcitizen",
            "craftsmanship/storage/warehouse", "minecolonies:blockhutwarehouse",
            "craftsmanship/storage/deliveryman", "minecolonies:blockhutdeliveryman"
        ));
        if (profile != null) {
            // Example: prefix "x/farm" with role "farmer" maps x/farm1.blueprint through
            // x/farm5.blueprint to minecolonies:blockhutfarmer, and a prefix equal to a built-in
            // key overrides that key's hut.
            roles.put(profile.blueprintPrefix(), "minecolonies:blockhut" + profile.hutRole());
        }
        // The TreeMap visits prefixes alphabetically, so entries and diagnostics come out in a
        // stable order whatever the HashMap's order is.
        for (var role : new TreeMap<>(roles).entrySet()) {
            for (var level = 1; level <= 5; level++) {
                // For example, "fundamentals/builder" at level 3 gives
                // "fundamentals/builder3.blueprint".
                var relative = role.getKey() + level + ".blueprint";
                try {
                    var path = root.resolve(relative).toRealPath();
                    if (!path.startsWith(root)) throw new IllegalArgumentException("Blueprint escapes pack root");
                    // The file is read twice: raw bytes for the hash, then decompressed NBT capped
                    // by a 64 MiB accounting limit.
                    var bytes = Files.readAllBytes(path);
                    var tag = NbtIo.readCompressed(path, NbtAccounter.create(64 * 1024 * 1024));
                    var unresolved = new ArrayList<String>();
                    for (var entry : tag.getList("palette", Tag.TAG_COMPOUND)) {
                        var block = ((CompoundTag) entry).getString("Name");
                        var id = ResourceLocation.tryParse(block);
                        // tryParse returns null for malformed ids; those ids and ids missing from
                        // the block registry are both recorded by their raw palette name.
                        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) unresolved.add(block);
                    }
                    var bp = BlueprintUtil.readBlueprintFromNBT(tag, registries);
                    if (bp == null || bp.getSizeX() <= 0 || bp.getSizeY() <= 0 || bp.getSizeZ() <= 0) {
                        throw new IllegalArgumentException("Invalid native blueprint dimensions");
                    }
                    var anchor = bp.getPrimaryBlockOffset();
                    // The anchor must lie within 0 to size-1 on every axis before the block at the
                    // anchor is read.
                    if (anchor.getX() < 0 || anchor.getY() < 0 || anchor.getZ() < 0
                        || anchor.getX() >= bp.getSizeX() || anchor.getY() >= bp.getSizeY() || anchor.getZ() >= bp.getSizeZ()) {
                        throw new IllegalArgumentException("Invalid native anchor");
                    }
                    var hut = BuiltInRegistries.BLOCK.getKey(bp.getBlockState(anchor).getBlock()).toString();
                    // A wrong hut is only reported; the entry is still added with the block
                    // actually found there.
                    if (!hut.equals(role.getValue())) {
                        diagnostics.add(relative + ": expected " + role.getValue() + " at anchor, found " + hut);
                    }
                    entries.add(new Entry(relative, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                        hut, level, new BlockPos(bp.getSizeX(), bp.getSizeY(), bp.getSizeZ()), anchor, unresolved));
                    if (!unresolved.isEmpty()) diagnostics.add(relative + ": unresolved original palette " + unresolved);
                } catch (Exception exception) {
                    // Each blueprint fails on its own, and a missing level file also ends up here,
                    // so a role can produce up to five diagnostics.
                    diagnostics.add(relative + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                }
            }
        }
        try (var files = Files.walk(root)) {
            // Matches gatehouse1 to gatehouse5 at any depth under the root; finding none is only a
            // diagnostic.
            if (files.noneMatch(path -> path.getFileName().toString().matches("gatehouse[1-5]\\.blueprint"))) {
                diagnostics.add("Missing optional route terminal blueprint: gatehouse");
            }
        } catch (Exception error) {
            diagnostics.add("Cannot inspect terminal assets: " + error.getMessage());
        }
        return new Inspection(name, entries, diagnostics);
    }
}
