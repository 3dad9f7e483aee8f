// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);
    ItemStack getResultItem(HolderLookup.Provider registries);
    List<Ingredient> getIngredients();
    default ItemStack assemble(T input, HolderLookup.Provider registries) { return getResultItem(registries).copy(); }
    default boolean canCraftInDimensions(int width, int height) { return true; }
    /**
     * All empty here; the game keeps each slot's crafting remainder, such as a bucket.
     */
    default List<ItemStack> getRemainingItems(T input) {
        List<ItemStack> rest = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) rest.add(ItemStack.EMPTY);
        return rest;
    }
}
