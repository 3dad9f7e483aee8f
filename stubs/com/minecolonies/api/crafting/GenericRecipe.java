// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.crafting;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public record GenericRecipe(ResourceLocation getRecipeId, ItemStack getPrimaryOutput, List<ItemStack> getAdditionalOutputs,
                            List<List<ItemStack>> getInputs, int getGridSize, Block getIntermediate,
                            EquipmentTypeEntry getRequiredTool, ResourceLocation getLootTable, Object getRequiredEntity,
                            Supplier<List<Component>> getRestrictions) implements IGenericRecipe {
    public static Builder builder() { return new Builder(); }

    /** A generic recipe with the storage's inputs, outputs, grid, intermediate and tool. */
    public static Builder builder(IRecipeStorage storage) {
        Builder b = new Builder();
        b.id = storage.getRecipeSource();
        b.output = storage.getPrimaryOutput();
        b.additional = storage.getSecondaryOutputs();
        b.inputs = storage.getCleanedInput().stream().map(i -> List.of(i.getItemStack().copyWithCount(i.getAmount()))).toList();
        b.grid = storage.getGridSize();
        b.intermediate = storage.getIntermediate();
        b.tool = storage.getRequiredTool();
        b.lootTable = storage.getLootTable();
        return b;
    }

    public static final class Builder {
        private ResourceLocation id, lootTable;
        private ItemStack output = ItemStack.EMPTY;
        private List<ItemStack> additional = List.of();
        private List<List<ItemStack>> inputs = List.of();
        private int grid = 3;
        private Block intermediate;
        private EquipmentTypeEntry tool;
        private List<Component> restrictions = List.of();

        public Builder withRecipeId(ResourceLocation id) { this.id = id; return this; }
        public Builder withOutput(ItemStack output) { this.output = output; return this; }
        public Builder withInputs(List<List<ItemStack>> inputs) { this.inputs = inputs; return this; }
        public Builder withGridSize(int grid) { this.grid = grid; return this; }
        public Builder withIntermediate(Block intermediate) { this.intermediate = intermediate; return this; }
        public Builder withRestrictions(List<Component> restrictions) { this.restrictions = restrictions; return this; }
        public GenericRecipe build() {
            List<Component> r = List.copyOf(restrictions);
            // In this stub every recipe has a null required entity, and it has additional outputs,
            // a tool or a loot table only when builder(storage) filled them in. MineColonies'
            // builder can set each of these directly.
            return new GenericRecipe(id, output, additional, inputs, grid, intermediate, tool, lootTable, null, () -> r);
        }
    }
}
