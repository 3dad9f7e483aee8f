// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.IRecipeStorage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RecipeManager implements IRecipeManager {
    private final Map<IToken<?>, IRecipeStorage> recipes = new LinkedHashMap<>();

    @Override public Map<IToken<?>, IRecipeStorage> getRecipes() { return Collections.unmodifiableMap(recipes); }

    @Override
    public IToken<?> checkOrAddRecipe(IRecipeStorage storage) {
        for (var e : recipes.entrySet()) if (e.getValue().equals(storage)) return e.getKey();
        IToken<?> token = new StandardToken();
        recipes.put(token, storage);
        return token;
    }
}
