// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.crafting;

import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

public final class RecipeAnalyzer {
    private RecipeAnalyzer() {}

    /** The level's crafting and smelting recipes as generic recipes, by crafting type. */
    public static Map<CraftingType, List<IGenericRecipe>> buildVanillaRecipesMap(RecipeManager manager, Level level) {
        // Only crafting and smelting recipes are gathered here, into two fixed lists, whereas
        // MineColonies asks each registered crafting type to find its own recipes.
        Map<CraftingType, List<IGenericRecipe>> result = new LinkedHashMap<>();
        result.put(CraftingType.CRAFTING, new ArrayList<>());
        result.put(CraftingType.SMELTING, new ArrayList<>());
        for (var holder : manager.getRecipes()) {
            if (!(holder.value() instanceof CraftingRecipe) && !(holder.value() instanceof SmeltingRecipe)) continue;
            var recipe = holder.value();
            int grid = recipe instanceof ShapedRecipe s ? Math.max(s.getWidth(), s.getHeight()) : recipe instanceof SmeltingRecipe ? 1 : 3;
            List<List<ItemStack>> inputs = new ArrayList<>();
            for (Ingredient ingredient : recipe.getIngredients()) inputs.add(Arrays.asList(ingredient.getItems()));
            result.get(recipe instanceof SmeltingRecipe ? CraftingType.SMELTING : CraftingType.CRAFTING).add(GenericRecipe.builder()
                .withRecipeId(holder.id()).withOutput(recipe.getResultItem(level.registryAccess()))
                .withInputs(inputs).withGridSize(grid).build());
        }
        return result;
    }

    /** The recipes of the module's crafting types that it accepts. */
    public static List<IGenericRecipe> findRecipes(Map<CraftingType, List<IGenericRecipe>> vanilla, AbstractCraftingBuildingModule module, Level level) {
        List<IGenericRecipe> result = new ArrayList<>();
        for (CraftingType type : module.getSupportedCraftingTypes())
            for (IGenericRecipe recipe : vanilla.getOrDefault(type, List.of()))
                if (module.isRecipeCompatible(recipe)) result.add(recipe);
        return result;
    }
}
