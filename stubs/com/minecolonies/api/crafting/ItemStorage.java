// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

/** An item kind (item and components) with an amount; equal when the kinds match. */
public class ItemStorage {
    private final ItemStack stack;
    private int amount;

    public ItemStorage(ItemStack stack) { this(stack, stack.getCount()); }
    public ItemStorage(ItemStack stack, int amount) { this.stack = stack.copyWithCount(1); this.amount = amount; }

    public ItemStack getItemStack() { return stack; }
    public net.minecraft.world.item.Item getItem() { return stack.getItem(); }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean matchDefinitionEquals(ItemStorage other) { return ItemStack.isSameItemSameComponents(stack, other.stack); }

    @Override public boolean equals(Object o) { return o instanceof ItemStorage other && matchDefinitionEquals(other); }
    @Override public int hashCode() { return Objects.hash(stack.getItem()); }
    @Override public String toString() { return amount + "x" + stack.getItem(); }
}
