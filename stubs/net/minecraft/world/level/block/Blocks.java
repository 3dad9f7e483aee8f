// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/** The vanilla blocks Colony Horizons names, under their vanilla ids, with the tags it checks. */
public final class Blocks {
    private Blocks() {}
    private static Properties p(float strength) { return Properties.of().strength(strength); }
    private static Properties plant() { return Properties.of().noCollission().replaceable(); }

    public static final Block AIR = register("air", new Block(plant()));
    public static final Block STONE = register("stone", new Block(p(1.5F).requiresCorrectToolForDrops()), BlockTags.BASE_STONE_OVERWORLD, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block DIRT = register("dirt", new Block(p(0.5F)), BlockTags.DIRT, BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block GRASS_BLOCK = register("grass_block", new Block(p(0.6F)), BlockTags.DIRT, BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block SAND = register("sand", new Block(p(0.5F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block RED_SAND = register("red_sand", new Block(p(0.5F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block GRAVEL = register("gravel", new Block(p(0.6F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block BEDROCK = register("bedrock", new Block(p(-1F)));
    /**
     * Vanilla logs carry an AXIS property; logs here have no state properties.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(p(2F)), BlockTags.LOGS, BlockTags.MINEABLE_WITH_AXE);
    public static final Block OAK_PLANKS = register("oak_planks", new Block(p(2F)), BlockTags.MINEABLE_WITH_AXE);
    /**
     * Vanilla leaves also carry DISTANCE and WATERLOGGED and sit in the hoe-mineable tag; here
     * they have only PERSISTENT and the leaves tag.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(p(0.2F)), BlockTags.LEAVES);
    /**
     * Vanilla saplings carry a STAGE property; saplings and the mangrove propagule here have no
     * state properties.
     */
    public static final Block OAK_SAPLING = register("oak_sapling", new Block(Properties.of().noCollission()), BlockTags.SAPLINGS);
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant()));
    /**
     * Vanilla double plants such as tall grass, large fern and the tall flowers carry a HALF
     * property; here each is a plain one-block Block.
     */
    public static final Block TALL_GRASS = register("tall_grass", new Block(plant()));
    public static final Block FERN = register("fern", new Block(plant()));
    public static final Block LARGE_FERN = register("large_fern", new Block(plant()));
    public static final Block DANDELION = register("dandelion", new Block(Properties.of().noCollission()), BlockTags.FLOWERS);
    public static final Block POPPY = flower("poppy"), BLUE_ORCHID = flower("blue_orchid"), ALLIUM = flower("allium"), AZURE_BLUET = flower("azure_bluet"),
            RED_TULIP = flower("red_tulip"), ORANGE_TULIP = flower("orange_tulip"), WHITE_TULIP = flower("white_tulip"), PINK_TULIP = flower("pink_tulip"),
            OXEYE_DAISY = flower("oxeye_daisy"), CORNFLOWER = flower("cornflower"), LILY_OF_THE_VALLEY = flower("lily_of_the_valley");
    public static final Block VINE = register("vine", new Block(plant()), BlockTags.CLIMBABLE);
    public static final Block SNOW = register("snow", new Block(plant().strength(0.1F)), BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block LADDER = register("ladder", new Block(Properties.of().noCollission().strength(0.4F)), BlockTags.CLIMBABLE, BlockTags.MINEABLE_WITH_AXE);
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission()));
    public static final Block WALL_TORCH = register("wall_torch", new Block(Properties.of().noCollission()));
    /**
     * Vanilla lantern states also carry WATERLOGGED; this lantern has only HANGING.
     */
    public static final Block LANTERN = register("lantern", new LanternBlock(p(3.5F).requiresCorrectToolForDrops()), BlockTags.MINEABLE_WITH_PICKAXE);
    /**
     * Vanilla barrels carry FACING and OPEN; this barrel's default state has no properties.
     */
    public static final Block BARREL = register("barrel", new BarrelBlock(p(2.5F)), BlockTags.MINEABLE_WITH_AXE);
    /**
     * Vanilla chests are chest blocks with a block entity and facing; this chest is a plain Block
     * with neither.
     */
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(p(2F)), BlockTags.MINEABLE_WITH_AXE), BIRCH_PLANKS = register("birch_planks", new Block(p(2F)), BlockTags.MINEABLE_WITH_AXE),
            CRAFTING_TABLE = register("crafting_table", new Block(p(2.5F)), BlockTags.MINEABLE_WITH_AXE), CHEST = register("chest", new Block(p(2.5F)), BlockTags.MINEABLE_WITH_AXE);
    public static final Block WATER = register("water", new Block(plant().water().strength(100F)));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(Properties.of().noCollission().water()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new Block(plant().water()));
    // The other woods, tall flowers and plants of the Exploration Hut's survey targets.
    public static final Block SPRUCE_LOG = log("spruce"), BIRCH_LOG = log("birch"), JUNGLE_LOG = log("jungle"), ACACIA_LOG = log("acacia"),
            DARK_OAK_LOG = log("dark_oak"), MANGROVE_LOG = log("mangrove"), CHERRY_LOG = log("cherry");
    public static final Block SPRUCE_LEAVES = leaves("spruce"), BIRCH_LEAVES = leaves("birch"), JUNGLE_LEAVES = leaves("jungle"), ACACIA_LEAVES = leaves("acacia"),
            DARK_OAK_LEAVES = leaves("dark_oak"), MANGROVE_LEAVES = leaves("mangrove"), CHERRY_LEAVES = leaves("cherry");
    public static final Block SPRUCE_SAPLING = sapling("spruce_sapling"), BIRCH_SAPLING = sapling("birch_sapling"), JUNGLE_SAPLING = sapling("jungle_sapling"),
            ACACIA_SAPLING = sapling("acacia_sapling"), DARK_OAK_SAPLING = sapling("dark_oak_sapling"), MANGROVE_PROPAGULE = sapling("mangrove_propagule"),
            CHERRY_SAPLING = sapling("cherry_sapling");
    public static final Block SUNFLOWER = flower("sunflower"), LILAC = flower("lilac"), ROSE_BUSH = flower("rose_bush"), PEONY = flower("peony");
    public static final Block PUMPKIN = register("pumpkin", new Block(p(1F)), BlockTags.MINEABLE_WITH_AXE), MELON = register("melon", new Block(p(1F)), BlockTags.MINEABLE_WITH_AXE);
    public static final Block KELP = register("kelp", new Block(Properties.of().noCollission().water())), SEAGRASS = register("seagrass", new Block(plant().water()));

    static { Items.bootstrap(); }

    private static Block flower(String id) { return register(id, new Block(Properties.of().noCollission()), BlockTags.FLOWERS); }
    private static Block log(String wood) { return register(wood + "_log", new Block(p(2F)), BlockTags.LOGS, BlockTags.MINEABLE_WITH_AXE); }
    private static Block leaves(String wood) { return register(wood + "_leaves", new LeavesBlock(p(0.2F)), BlockTags.LEAVES); }
    private static Block sapling(String id) { return register(id, new Block(Properties.of().noCollission()), BlockTags.SAPLINGS); }

    @SafeVarargs
    private static Block register(String id, Block block, TagKey<Block>... tags) {
        block.tags.addAll(Set.of(tags));
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    public static void bootstrap() {}
}
