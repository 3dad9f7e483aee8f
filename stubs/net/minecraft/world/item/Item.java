// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Items keep only the components their Properties set, assume a stack size of 64 when none is set,
 * and carry their own tag set, where Minecraft adds default components and reads tags from the
 * registry.
 */
public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    final Map<DataComponentType<?>, Object> components;
    final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties properties) { components = Map.copyOf(properties.components); }

    public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return (Integer) components.getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public String getDescriptionId() { return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item"); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }
        public Properties durability(int damage) { component(DataComponents.MAX_DAMAGE, damage); component(DataComponents.DAMAGE, 0); return stacksTo(1); }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
    }
}
