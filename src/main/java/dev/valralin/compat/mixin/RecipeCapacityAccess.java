/*
 * Exposes two protected counters of any crafting building module, its recipe limit and its active
 * recipe count, as methods callers can reach by casting the module to this interface.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = AbstractCraftingBuildingModule.class, remap = false)
public interface RecipeCapacityAccess {
    @Invoker("getMaxRecipes")
    int valraLin$capacity();

    @Invoker("getActiveRecipes")
    int valraLin$used();
}
