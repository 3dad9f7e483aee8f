// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public interface IGenericRecipe {
    ResourceLocation getRecipeId();
    ItemStack getPrimaryOutput();
    List<ItemStack> getAdditionalOutputs();
    List<List<ItemStack>> getInputs();
    int getGridSize();
    Block getIntermediate();
    EquipmentTypeEntry getRequiredTool();
    ResourceLocation getLootTable();
    /**
     * This stub types this as Object, while MineColonies returns an entity type here.
     */
    Object getRequiredEntity();
    Supplier<List<Component>> getRestrictions();
}
