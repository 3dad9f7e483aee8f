/*
 * Replaces the enchanter's book-level lookup for enchanted books with the highest level among the
 * book's stored enchantments. Any other item falls through to the original method.
 * getEnchantmentsForCrafting is used because, for a book, it reads the stored enchantments instead
 * of applied ones.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.core.entity.ai.workers.service.EntityAIWorkEnchanter;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For an enchanted book, the enchanter's book level is the highest level among the book's stored
 * enchantments.
 */
@Mixin(value = EntityAIWorkEnchanter.class, remap = false)
public abstract class EnchanterStoredEnchantmentsMixin {
    /**
     * require = 1 makes loading fail if the target method is not found, instead of silently
     * skipping the override.
     */
    @Inject(method = "getEnchantedBookLevel", at = @At("HEAD"), cancellable = true, require = 1)
    private static void valraLin$storedBookCost(final ItemStack stack,
            final CallbackInfoReturnable<Integer> cir) {
        if (!stack.is(Items.ENCHANTED_BOOK)) {
            return;
        }

        int highestLevel = 0;
        for (final Object2IntMap.Entry<Holder<Enchantment>> entry
                : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
            highestLevel = Math.max(highestLevel, entry.getIntValue());
        }
        cir.setReturnValue(highestLevel);
    }
}
