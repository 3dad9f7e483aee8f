// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class CraftingInput implements RecipeInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = List.copyOf(items); }

    /**
     * Keeps empty border rows and columns, which the game's of trims away.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, items); }
    public int width() { return width; }
    public int height() { return height; }
    public ItemStack getItem(int index) { return items.get(index); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    public int size() { return items.size(); }
}
