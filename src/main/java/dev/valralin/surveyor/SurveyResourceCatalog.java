/*
 * Fixed table of survey resources keyed by item id, built once through a nested holder class the
 * first time find or all is called. Each entry's block and item names are checked against the
 * registries at build time, so an unknown name throws IllegalStateException on that first call.
 * The table keeps insertion order, which all() preserves.
 */
package dev.valralin.surveyor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class SurveyResourceCatalog {
    private SurveyResourceCatalog() {}

    /**
     * Class initialisation delays building ALL until Entries is first touched by find or all.
     */
    private static final class Entries {
        private static final Map<ResourceLocation, SurveyResource> ALL = build();

        private static Map<ResourceLocation, SurveyResource> build() {
            LinkedHashMap<ResourceLocation, SurveyResource> result = new LinkedHashMap<>();
            for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry")) {
                add(result, wood + "_log", SurveyResource.Tool.AXE, SurveyResource.Profile.FORESTRY, wood + "_log");
                // Example: "oak" yields oak_log sourced from oak_log with an axe, and oak_sapling
                // sourced from oak_leaves by hand; mangrove instead uses mangrove_propagule as
                // both item and block.
                add(result, wood.equals("mangrove") ? "mangrove_propagule" : wood + "_sapling", SurveyResource.Tool.HAND, SurveyResource.Profile.FORESTRY, wood.equals("mangrove") ? "mangrove_propagule" : wood + "_leaves");
            }
            for (String flower : List.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony")) {
                add(result, flower, SurveyResource.Tool.HAND, SurveyResource.Profile.FLOWERS, flower);
            }
            // One item may come from several blocks; wheat seeds come from any of the four grass
            // and fern blocks.
            add(result, "wheat_seeds", SurveyResource.Tool.HAND, SurveyResource.Profile.SEEDS, "short_grass", "tall_grass", "fern", "large_fern");
            add(result, "pumpkin", SurveyResource.Tool.HAND, SurveyResource.Profile.SEEDS, "pumpkin");
            add(result, "melon_slice", SurveyResource.Tool.HAND, SurveyResource.Profile.SEEDS, "melon");
            add(result, "vine", SurveyResource.Tool.SHEARS, SurveyResource.Profile.VINES, "vine");
            // SurveyHarvest.prepare refuses kelp_plant, so only the kelp block itself is harvested
            // for this entry.
            add(result, "kelp", SurveyResource.Tool.HAND, SurveyResource.Profile.KELP, "kelp", "kelp_plant");
            add(result, "seagrass", SurveyResource.Tool.SHEARS, SurveyResource.Profile.SEAGRASS, "seagrass", "tall_seagrass");
            return Collections.unmodifiableMap(result);
        }

        private static void add(Map<ResourceLocation, SurveyResource> map, String name, SurveyResource.Tool tool, SurveyResource.Profile profile, String... blocks) {
            HashSet<Block> sources = new HashSet<>();
            for (String block : blocks) {
                // containsKey is checked first so a missing name fails loudly rather than
                // resolving to some other block.
                if (!BuiltInRegistries.BLOCK.containsKey(id(block))) throw new IllegalStateException("Unknown survey block " + block);
                sources.add(BuiltInRegistries.BLOCK.get(id(block)));
            }
            if (!BuiltInRegistries.ITEM.containsKey(id(name))) throw new IllegalStateException("Unknown survey item " + name);
            map.put(id(name), new SurveyResource(id(name), sources, tool, profile));
        }
    }
    public static Optional<SurveyResource> find(ResourceLocation item) { return Optional.ofNullable(Entries.ALL.get(item)); }
    /**
     * Returns a copy of the values, so callers cannot reach the underlying map.
     */
    public static List<SurveyResource> all() { return List.copyOf(Entries.ALL.values()); }
    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }
}
