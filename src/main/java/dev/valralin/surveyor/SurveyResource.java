/*
 * Describes one survey item: its item id, a non-empty set of source blocks, the required tool and
 * a profile; matches tests only the block, ignoring state properties.
 */
package dev.valralin.surveyor;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record SurveyResource(ResourceLocation item, Set<Block> sources, Tool tool, Profile profile) {
    public enum Tool { HAND, AXE, SHEARS }
    public enum Profile { FORESTRY, FLOWERS, SEEDS, VINES, KELP, SEAGRASS }
    public SurveyResource { sources = Set.copyOf(sources); if (sources.isEmpty()) throw new IllegalArgumentException("Missing resource source"); }
    public boolean matches(BlockState state) { return sources.contains(state.getBlock()); }
}
