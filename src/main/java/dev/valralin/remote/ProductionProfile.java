/*
 * Maps a surveyed resource target to the MineColonies hut role, job id, blueprint paths, starter
 * item, starter supplies and lowest florist level to use. The constructor requires the target to
 * be in SurveyResourceCatalog with the same profile kind. SEEDS is allowed only for wheat_seeds.
 * forTarget takes the kind from the catalog, and load checks it again through the constructor.
 */
package dev.valralin.remote;

import com.minecolonies.api.items.ModItems;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingFlorist;

import dev.valralin.surveyor.SurveyResource;
import dev.valralin.surveyor.SurveyResourceCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Native worker, blueprints and starter supplies for one surveyed resource target.*/
public record ProductionProfile(ResourceLocation target, SurveyResource.Profile kind) {
    /**
     * Also runs on load, so a tag whose kind differs from the catalog's entry is rejected.
     */
    public ProductionProfile {
        SurveyResource resource = SurveyResourceCatalog.find(target).orElseThrow(() -> new IllegalArgumentException("Unsupported resource target"));
        if (kind != resource.profile()) throw new IllegalArgumentException("Producer does not match the requested resource");
        if (kind == SurveyResource.Profile.SEEDS && !target.equals(ResourceLocation.withDefaultNamespace("wheat_seeds")))
            throw new IllegalArgumentException("Fruit-to-seed production is not configured for this target");
    }

    public static ProductionProfile forTarget(ResourceLocation target) {
        return new ProductionProfile(target, SurveyResourceCatalog.find(target)
                .orElseThrow(() -> new IllegalArgumentException("Unsupported resource target")).profile());
    }

    /**
     * Every kind other than FORESTRY, FLOWERS and SEEDS, such as VINES, KELP or SEAGRASS, maps to
     * "plantation".
     */
    public String hutRole() { return switch (kind) {
        case FORESTRY -> "lumberjack"; case FLOWERS -> "florist"; case SEEDS -> "farmer";
        default -> "plantation"; };}

    /**
     * "plantation" becomes job path "planter"; other roles are used as they are, e.g. FLOWERS
     * gives minecolonies:florist.
     */
    public ResourceLocation jobId() { return ResourceLocation.fromNamespaceAndPath("minecolonies",
            hutRole().equals("plantation") ? "planter" : hutRole()); }

    /**
     * FORESTRY gives "fundamentals/lumberjack"; the rest use the horticulture folder, e.g.
     * "agriculture/horticulture/plantation".
     */
    public String blueprintPrefix() { return (kind == SurveyResource.Profile.FORESTRY ? "fundamentals/"
            : "agriculture/horticulture/") + hutRole(); }

    public String fieldBlueprint() { return switch (kind) {
        case SEEDS -> "infrastructure/fields/wooden field.blueprint";
        case VINES -> "infrastructure/plantationfields/vine1.blueprint";
        case KELP -> "infrastructure/plantationfields/kelp1.blueprint";
        case SEAGRASS -> "infrastructure/plantationfields/seagrass1.blueprint";
        // The empty string means no field blueprint, as for FORESTRY and FLOWERS.
        default -> ""; };}

    public boolean aquatic() { return kind == SurveyResource.Profile.KELP || kind == SurveyResource.Profile.SEAGRASS; }

    public ResourceLocation starterItem() {
        // A log target gives its sapling, e.g. path "oak_log" cut by 4 characters gives "oak",
        // then minecraft:oak_sapling; mangrove gives the propagule. The result always uses the
        // default namespace, and any other target returns itself.
        if (kind == SurveyResource.Profile.FORESTRY && target.getPath().endsWith("_log")) {
            String wood = target.getPath().substring(0, target.getPath().length() - 4);
            return ResourceLocation.withDefaultNamespace(wood.equals("mangrove") ? "mangrove_propagule" : wood + "_sapling");
        }
        return target;
    }

    /**
     * Eight of the starter item plus the tools for the kind; put replaces a key that is already
     * there. Map.copyOf returns an unmodifiable map.
     */
    public Map<RemoteModels.ItemKey, Integer> starterSupplies() {
        HashMap<RemoteModels.ItemKey, Integer> items = new HashMap<>();
        BiConsumer<Item, Integer> add =
                (item, n) -> items.put(new RemoteModels.ItemKey(new ItemStack(item)), n);
        add.accept(BuiltInRegistries.ITEM.get(starterItem()), 8);
        switch (kind) {
            case FORESTRY -> { add.accept(Items.STONE_AXE, 1); add.accept(Items.STONE_HOE, 1); add.accept(Items.SHEARS, 1); }
            case FLOWERS -> { add.accept(Items.SHEARS, 1); add.accept(ModItems.compost, 32); }
            case SEEDS -> add.accept(Items.STONE_HOE, 1);
            case VINES -> add.accept(Items.SHEARS, 1);
            case SEAGRASS -> { add.accept(Items.SHEARS, 1); add.accept(Items.BONE_MEAL, 32); }
            default -> { }
        }
        return Map.copyOf(items);
    }

    /**
     * Only flowers have a level rule. It returns the lowest florist level from 1 to 5 whose
     * plantables include the target item, and throws if none do.
     */
    public int minimumLevel() {
        if (kind != SurveyResource.Profile.FLOWERS) return 1;
        Item item = BuiltInRegistries.ITEM.get(target);
        for (int level = 1; level <= 5; level++)
            if (BuildingFlorist.getPlantablesForBuildingLevel(level).stream().anyMatch(s -> s.getItem() == item)) return level;
        throw new IllegalArgumentException("Native florist cannot grow the requested flower");
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("version", 1); t.putString("target", target.toString()); t.putString("kind", kind.name()); return t;
    }

    public static ProductionProfile load(CompoundTag t) {
        if (t.getInt("version") != 1 || !t.contains("target", net.minecraft.nbt.Tag.TAG_STRING) || !t.contains("kind", net.minecraft.nbt.Tag.TAG_STRING))
            throw new IllegalArgumentException("Unknown production profile");
        // valueOf throws IllegalArgumentException for an unknown kind name.
        return new ProductionProfile(ResourceLocation.parse(t.getString("target")),
                SurveyResource.Profile.valueOf(t.getString("kind")));
    }
}
