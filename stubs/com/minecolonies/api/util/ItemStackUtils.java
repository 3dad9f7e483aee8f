// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ItemStackUtils {
    private ItemStackUtils() {}

    /** The citizen eats one of the stack: saturation rises by its nutrition (capped at 20). */
    public static void consumeFood(ItemStack stack, AbstractEntityCitizen citizen, IItemHandler inventory) {
        var food = stack.get(DataComponents.FOOD);
        stack.shrink(1);
        var data = citizen.getCitizenData();
        if (data != null && food != null) data.setSaturation(Math.min(20, data.getSaturation() + food.nutrition()));
    }
}
