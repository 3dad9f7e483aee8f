// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** A book's stored enchantments, otherwise the item's own. */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        ItemEnchantments found = stack.get(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS);
        return found == null ? ItemEnchantments.EMPTY : found;
    }
}
