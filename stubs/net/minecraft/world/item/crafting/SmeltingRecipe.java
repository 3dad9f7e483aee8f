// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient ingredient;
    private final ItemStack result;

    /**
     * Has no experience or cooking time, which the game's smelting recipe carries.
     */
    public SmeltingRecipe(Ingredient ingredient, ItemStack result) { this.ingredient = ingredient; this.result = result; }

    public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    public List<Ingredient> getIngredients() { return List.of(ingredient); }
}
