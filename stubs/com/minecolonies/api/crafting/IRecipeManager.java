// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import java.util.Map;

public interface IRecipeManager {
    Map<IToken<?>, IRecipeStorage> getRecipes();
    /** The token of an equal stored recipe, else stores this one under a new token. */
    IToken<?> checkOrAddRecipe(IRecipeStorage storage);
}
