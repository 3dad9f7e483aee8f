// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.research.IResearchManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class ResearchManager implements IResearchManager {
    private final Effects effects = new Effects();

    @Override public ResourceLocation getResearchEffectIdFrom(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "effects/" + id.getPath());
    }
    @Override public Effects getResearchEffects() { return effects; }
}
