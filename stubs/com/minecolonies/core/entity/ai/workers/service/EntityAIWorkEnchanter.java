// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.service;

import net.minecraft.world.item.ItemStack;

public final class EntityAIWorkEnchanter {
    private EntityAIWorkEnchanter() {}

    /** The level of an enchanted book the enchanter is paid with: one per book. */
    public static int getEnchantedBookLevel(ItemStack stack) { return stack.isEmpty() ? 0 : 1; }
}
