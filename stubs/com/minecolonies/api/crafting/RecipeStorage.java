// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** A taught recipe; the input is merged into one ItemStorage per item kind. */
public record RecipeStorage(List<ItemStorage> getCleanedInput, ItemStack getPrimaryOutput, List<ItemStack> getSecondaryOutputs,
                            List<ItemStack> getAlternateOutputs, List<ItemStack> getCraftingTools, int getGridSize,
                            Block getIntermediate, EquipmentTypeEntry getRequiredTool, ResourceLocation getRecipeSource,
                            ResourceLocation getLootTable, IRecipeStorage.RecipeType getRecipeType) implements IRecipeStorage {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private List<ItemStorage> inputs = List.of();
        private ItemStack output = ItemStack.EMPTY;
        private List<ItemStack> secondary = List.of(), alternate = List.of(), tools = List.of();
        private int grid = 1;
        private Block intermediate;
        private EquipmentTypeEntry tool;
        private ResourceLocation source, lootTable;

        public Builder withInputs(List<ItemStorage> inputs) { this.inputs = inputs; return this; }
        public Builder withPrimaryOutput(ItemStack output) { this.output = output; return this; }
        public Builder withSecondaryOutputs(List<ItemStack> secondary) { this.secondary = secondary; return this; }
        public Builder withAlternateOutputs(List<ItemStack> alternate) { this.alternate = alternate; return this; }
        public Builder withGridSize(int grid) { this.grid = grid; return this; }
        public Builder withIntermediate(Block intermediate) { this.intermediate = intermediate; return this; }
        public Builder withRequiredTool(EquipmentTypeEntry tool) { this.tool = tool; return this; }
        public Builder withRecipeSource(ResourceLocation source) { this.source = source; return this; }
        public Builder withLootTable(ResourceLocation lootTable) { this.lootTable = lootTable; return this; }

        public RecipeStorage build() {
            List<ItemStorage> merged = new ArrayList<>();
            for (ItemStorage in : inputs) {
                if (in.getItemStack().isEmpty()) continue;
                ItemStorage same = merged.stream().filter(m -> m.equals(in)).findFirst().orElse(null);
                if (same == null) merged.add(new ItemStorage(in.getItemStack(), in.getAmount()));
                else same.setAmount(same.getAmount() + in.getAmount());
            }
            // This stub keeps only the merged input list, while MineColonies' RecipeStorage also
            // keeps the uncleaned input in grid order.
            return new RecipeStorage(List.copyOf(merged), output.copy(), List.copyOf(secondary), List.copyOf(alternate), List.copyOf(tools),
                grid, intermediate, tool, source, lootTable, IRecipeStorage.RecipeType.CLASSIC);
        }
    }
}
