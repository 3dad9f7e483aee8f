// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.crafting.ItemStorage;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class FoodUtils {
    private FoodUtils() {}

    /** Whether a citizen may eat the stack (any food; restaurant menus are not modelled). */
    public static boolean canEat(ItemStack stack, IBuilding home, IBuilding work) { return !stack.isEmpty() && stack.has(DataComponents.FOOD); }

    /** Slot of the most nourishing edible stack in the inventory, or -1. */
    public static int getBestFoodForCitizen(IItemHandler inventory, ICitizenData citizen, IBuilding restaurant) {
        int best = -1, bestNutrition = -1;
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!canEat(stack, citizen.getHomeBuilding(), restaurant)) continue;
            int nutrition = stack.get(DataComponents.FOOD).nutrition();
            if (nutrition > bestNutrition) { best = i; bestNutrition = nutrition; }
        }
        return best;
    }

    /** A food the building's hut holds that the citizen may eat, or null. */
    public static ItemStorage checkForFoodInBuilding(ICitizenData citizen, IBuilding restaurant, IBuilding building) {
        if (building == null || building.getTileEntity() == null) return null;
        var inventory = building.getTileEntity().getInventory();
        int slot = getBestFoodForCitizen(inventory, citizen, restaurant);
        return slot < 0 ? null : new ItemStorage(inventory.getStackInSlot(slot).copyWithCount(1));
    }
}
