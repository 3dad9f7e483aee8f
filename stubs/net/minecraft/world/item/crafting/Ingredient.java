// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new)); }
    public ItemStack[] getItems() { return items; }
    public boolean isEmpty() { return items.length == 0; }
    /**
     * EMPTY here matches no stack, while the game's empty ingredient matches an empty stack.
     */
    public boolean test(ItemStack stack) { return stack != null && Arrays.stream(items).anyMatch(i -> i.is(stack.getItem())); }
}
