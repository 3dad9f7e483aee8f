// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tag keys; which blocks carry them is set where Blocks registers each block. */
public final class BlockTags {
    private BlockTags() {}
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld"), CLIMBABLE = create("climbable"),
            DIRT = create("dirt"), FLOWERS = create("flowers"), LEAVES = create("leaves"), LOGS = create("logs"), SAPLINGS = create("saplings"),
            MINEABLE_WITH_AXE = create("mineable/axe"), MINEABLE_WITH_PICKAXE = create("mineable/pickaxe"), MINEABLE_WITH_SHOVEL = create("mineable/shovel");

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
}
