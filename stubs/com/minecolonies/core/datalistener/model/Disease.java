// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.datalistener.model;

import com.minecolonies.api.crafting.ItemStorage;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A citizen disease and the items that cure it. */
public record Disease(ResourceLocation id, Component name, int rarity, List<ItemStorage> cureItems) {
    public Component getCureString() {
        return Component.literal(String.join(" + ", cureItems.stream().map(c -> c.getAmount() + "x " + c.getItemStack().getHoverName().getString()).toList()));
    }

    public static Predicate<ItemStack> hasCureItem(ItemStorage cure) {
        return stack -> ItemStack.isSameItemSameComponents(stack, cure.getItemStack()) && stack.getCount() >= cure.getAmount();
    }
}
