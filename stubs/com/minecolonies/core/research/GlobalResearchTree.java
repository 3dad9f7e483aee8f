// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.research;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** The research tree: research by the effect it unlocks. No research data is loaded in the stand-in. */
public class GlobalResearchTree {
    private final Map<ResourceLocation, ResourceLocation> researchByEffect = new HashMap<>();

    public ResourceLocation getResearchForEffect(ResourceLocation effect) { return researchByEffect.get(effect); }
    public boolean hasResearchEffect(ResourceLocation effect) { return researchByEffect.containsKey(effect); }
    public void addResearchEffect(ResourceLocation effect, ResourceLocation research) { researchByEffect.put(effect, research); }
}
