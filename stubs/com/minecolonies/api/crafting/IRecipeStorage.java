// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public interface IRecipeStorage {
    List<ItemStorage> getCleanedInput();
    ItemStack getPrimaryOutput();
    List<ItemStack> getSecondaryOutputs();
    List<ItemStack> getAlternateOutputs();
    List<ItemStack> getCraftingTools();
    int getGridSize();
    Block getIntermediate();
    EquipmentTypeEntry getRequiredTool();
    ResourceLocation getRecipeSource();
    ResourceLocation getLootTable();
    RecipeType getRecipeType();

    /**
     * This stub knows only the classic type, while MineColonies also has a multi-output recipe
     * type.
     */
    record RecipeType(ResourceLocation getId) {
        public static final RecipeType CLASSIC = new RecipeType(ResourceLocation.fromNamespaceAndPath("minecolonies", "classic"));
    }
}
