// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony;

import com.minecolonies.api.crafting.ItemStorage;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** What MineColonies learns of the game's items: here the saplings. */
public class CompatibilityManager {
    public Set<ItemStorage> getCopyOfSaplings() {
        Set<ItemStorage> result = new LinkedHashSet<>();
        for (var item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            if (path.endsWith("_sapling") || path.equals("mangrove_propagule")) result.add(new ItemStorage(stack));
        }
        return result;
    }
}
