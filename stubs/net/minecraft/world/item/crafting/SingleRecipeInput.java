// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    /**
     * Any index gives the item here, while vanilla throws for an index other than 0.
     */
    public ItemStack getItem(int index) { return item; }
    public int size() { return 1; }
}
