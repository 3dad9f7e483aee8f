// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.research;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public interface IResearchManager {
    ResourceLocation getResearchEffectIdFrom(Block block);
    Effects getResearchEffects();

    /** Unlocked research effects with their strength. */
    final class Effects {
        private final Map<ResourceLocation, Double> strength = new HashMap<>();
        public double getEffectStrength(ResourceLocation effect) { return strength.getOrDefault(effect, 0d); }
        public void applyEffect(ResourceLocation effect, double value) { strength.put(effect, value); }
    }
}
