// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items Colony Horizons names (and the items of the stand-in's blocks), under their vanilla ids. */
public final class Items {
    static { Blocks.bootstrap(); }
    private Items() {}

    public static final Item AIR = register("air", new Item(new Properties()));
    /**
     * All of these are plain BlockItems here; in the game the TORCH item can also place a wall
     * torch, and TALL_GRASS and LARGE_FERN are double-high block items.
     */
    public static final Item STONE = block(Blocks.STONE), DIRT = block(Blocks.DIRT), GRASS_BLOCK = block(Blocks.GRASS_BLOCK), SAND = block(Blocks.SAND),
            RED_SAND = block(Blocks.RED_SAND), GRAVEL = block(Blocks.GRAVEL), BEDROCK = block(Blocks.BEDROCK), OAK_LOG = block(Blocks.OAK_LOG),
            OAK_LEAVES = block(Blocks.OAK_LEAVES), OAK_SAPLING = block(Blocks.OAK_SAPLING), SHORT_GRASS = block(Blocks.SHORT_GRASS),
            TALL_GRASS = block(Blocks.TALL_GRASS), FERN = block(Blocks.FERN), LARGE_FERN = block(Blocks.LARGE_FERN), DANDELION = block(Blocks.DANDELION),
            VINE = block(Blocks.VINE), SNOW = block(Blocks.SNOW), LADDER = block(Blocks.LADDER), TORCH = block(Blocks.TORCH),
            LANTERN = block(Blocks.LANTERN), BARREL = block(Blocks.BARREL), OAK_PLANKS = block(Blocks.OAK_PLANKS),
            POPPY = block(Blocks.POPPY), BLUE_ORCHID = block(Blocks.BLUE_ORCHID), ALLIUM = block(Blocks.ALLIUM), AZURE_BLUET = block(Blocks.AZURE_BLUET),
            RED_TULIP = block(Blocks.RED_TULIP), ORANGE_TULIP = block(Blocks.ORANGE_TULIP), WHITE_TULIP = block(Blocks.WHITE_TULIP), PINK_TULIP = block(Blocks.PINK_TULIP),
            OXEYE_DAISY = block(Blocks.OXEYE_DAISY), CORNFLOWER = block(Blocks.CORNFLOWER), LILY_OF_THE_VALLEY = block(Blocks.LILY_OF_THE_VALLEY);
    /**
     * Only OAK_LOG and OAK_SAPLING get the logs and saplings tags here, while the game's data tags
     * hold every log and sapling, including these.
     */
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG), BIRCH_LOG = block(Blocks.BIRCH_LOG), JUNGLE_LOG = block(Blocks.JUNGLE_LOG),
            ACACIA_LOG = block(Blocks.ACACIA_LOG), DARK_OAK_LOG = block(Blocks.DARK_OAK_LOG), MANGROVE_LOG = block(Blocks.MANGROVE_LOG), CHERRY_LOG = block(Blocks.CHERRY_LOG),
            SPRUCE_SAPLING = block(Blocks.SPRUCE_SAPLING), BIRCH_SAPLING = block(Blocks.BIRCH_SAPLING), JUNGLE_SAPLING = block(Blocks.JUNGLE_SAPLING),
            ACACIA_SAPLING = block(Blocks.ACACIA_SAPLING), DARK_OAK_SAPLING = block(Blocks.DARK_OAK_SAPLING), MANGROVE_PROPAGULE = block(Blocks.MANGROVE_PROPAGULE),
            CHERRY_SAPLING = block(Blocks.CHERRY_SAPLING), SUNFLOWER = block(Blocks.SUNFLOWER), LILAC = block(Blocks.LILAC), ROSE_BUSH = block(Blocks.ROSE_BUSH),
            PEONY = block(Blocks.PEONY), PUMPKIN = block(Blocks.PUMPKIN), SEAGRASS = block(Blocks.SEAGRASS);
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Properties())), MELON_SLICE = register("melon_slice", new Item(new Properties()));
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS), BIRCH_PLANKS = block(Blocks.BIRCH_PLANKS), CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE), CHEST = block(Blocks.CHEST);
    public static final Item BOWL = register("bowl", new Item(new Properties())), COAL = register("coal", new Item(new Properties())), CHARCOAL = register("charcoal", new Item(new Properties()));
    public static final Item BREAD = register("bread", new Item(new Properties().food(new FoodProperties(5, 6.0F))));
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(new Properties().durability(131)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(new Properties().durability(131)));
    public static final Item STONE_SHOVEL = register("stone_shovel", new ShovelItem(new Properties().durability(131)));
    /**
     * A plain Item, so it has no hoe behaviour; the game's stone hoe is a HoeItem.
     */
    public static final Item STONE_HOE = register("stone_hoe", new Item(new Properties().durability(131)));
    /**
     * A plain Item here, where the game's shears are a ShearsItem.
     */
    public static final Item SHEARS = register("shears", new Item(new Properties().durability(238)));
    public static final Item STICK = register("stick", new Item(new Properties()));
    public static final Item CARROT = register("carrot", new Item(new Properties().food(new FoodProperties(3, 3.6F))));
    public static final Item POTATO = register("potato", new Item(new Properties().food(new FoodProperties(1, 0.6F))));
    public static final Item KELP = register("kelp", new Item(new Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Properties().stacksTo(1)));

    static { OAK_LOG.tags.add(ItemTags.LOGS); OAK_SAPLING.tags.add(ItemTags.SAPLINGS); }

    private static Item block(Block block) { return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Properties())); }
    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item); }

    public static void bootstrap() {}
}
