// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pattern of width x height ingredients (row by row), matched in place. */
public class ShapedRecipe implements CraftingRecipe {
    private final int width, height;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Ingredient> ingredients, ItemStack result) { this.width = width; this.height = height; this.ingredients = List.copyOf(ingredients); this.result = result; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public List<Ingredient> getIngredients() { return ingredients; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    public boolean canCraftInDimensions(int w, int h) { return w >= width && h >= height; }

    /**
     * Tries the pattern only as written; the game also accepts its left-right mirror.
     */
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        for (int i = 0; i < ingredients.size(); i++) {
            Ingredient want = ingredients.get(i);
            ItemStack have = input.getItem(i);
            if (want.isEmpty() ? !have.isEmpty() : !want.test(have)) return false;
        }
        return true;
    }
}
