// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.crafting;

import com.minecolonies.api.crafting.IRecipeStorage;

/** A data-driven recipe a crafter knows automatically. */
public record CustomRecipe(String getCrafter, IRecipeStorage getRecipeStorage) {}
