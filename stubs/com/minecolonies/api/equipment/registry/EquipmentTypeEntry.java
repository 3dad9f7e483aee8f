// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.equipment.registry;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of tool: which stacks are of it and which blocks it is correct for. */
public record EquipmentTypeEntry(ResourceLocation getRegistryName, Predicate<ItemStack> isOfType, BiPredicate<EquipmentTypeEntry, BlockState> correctFor) {
    public boolean matches(ItemStack stack) { return isOfType.test(stack); }
    public boolean isCorrectFor(BlockState state) { return correctFor.test(this, state); }
}
