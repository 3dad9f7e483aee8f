// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.crafting;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Custom (data-driven) recipes by crafter key; none are loaded unless added. */
public class CustomRecipeManager {
    private static final CustomRecipeManager INSTANCE = new CustomRecipeManager();
    private final Map<String, Set<CustomRecipe>> recipes = new HashMap<>();

    public static CustomRecipeManager getInstance() { return INSTANCE; }

    public Set<CustomRecipe> getRecipes(String crafter) { return recipes.getOrDefault(crafter, Set.of()); }
    public void addRecipe(CustomRecipe recipe) { recipes.computeIfAbsent(recipe.getCrafter(), k -> new LinkedHashSet<>()).add(recipe); }
}
