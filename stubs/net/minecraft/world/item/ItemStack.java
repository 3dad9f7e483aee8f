// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Components are a patch over the item's own map, and a stack without a stack-size component
 * counts as 64 where Minecraft falls back to 1; saving and parsing use a hand-written tag layout,
 * not Minecraft's codecs.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().tags.contains(tag); }

    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.patch.putAll(patch);
        return copy;
    }
    public ItemStack split(int n) { int moved = Math.min(n, getCount()); ItemStack part = copyWithCount(moved); shrink(moved); return part; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return patch.containsKey(type) ? (T) patch.get(type) : isEmpty() ? null : (T) item.components.get(type); }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    public <T> void set(DataComponentType<T> type, T value) { if (Objects.equals(value, item.components.get(type))) patch.remove(type); else patch.put(type, value); }

    public int getMaxStackSize() { Integer size = get(DataComponents.MAX_STACK_SIZE); return size == null ? 64 : size; }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getMaxDamage() { Integer max = get(DataComponents.MAX_DAMAGE); return max == null ? 0 : max; }
    public int getDamageValue() { Integer damage = get(DataComponents.DAMAGE); return damage == null ? 0 : Math.clamp(damage, 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }

    /**
     * The full amount is added with no Unbreaking roll and no sparing of creative players, both of
     * which Minecraft applies first; the level argument is not used.
     */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) { Item broken = getItem(); shrink(1); onBreak.accept(broken); }
    }
    /**
     * The slot is not used and the break callback does nothing, where Minecraft tells the entity
     * its equipped item broke.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        hurtAndBreak(amount, null, entity instanceof ServerPlayer p ? p : null, item -> {});
    }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : getItem().getName(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch));
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    public static int hashItemAndComponents(ItemStack stack) { return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode(); }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        registries.lookupOrThrow(Registries.ITEM);
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.toString());
        tag.putInt("count", count);
        if (!patch.isEmpty()) {
            CompoundTag components = new CompoundTag();
            // A custom name is stored as plain text, dropping the styling Minecraft keeps, and any
            // value that is neither an Integer nor enchantments is cast to Component.
            patch.forEach((type, value) -> components.put(type.toString(), switch (value) {
                case Integer i -> IntTag.valueOf(i);
                case ItemEnchantments e -> { CompoundTag levels = new CompoundTag(); e.entrySet().forEach(l -> levels.putInt(l.getKey().unwrapKey().orElseThrow().location().toString(), l.getIntValue())); yield levels; }
                default -> StringTag.valueOf(((Component) value).getString());
            }));
            tag.put("components", components);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag raw) {
        if (!(raw instanceof CompoundTag tag) || !tag.contains("id", Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return Optional.empty();
        Optional<Item> item = registries.lookupOrThrow(Registries.ITEM).get(ResourceKey.create(Registries.ITEM, id)).map(h -> h.value());
        int count = tag.contains("count", Tag.TAG_ANY_NUMERIC) ? tag.getInt("count") : 1;
        if (item.isEmpty() || item.get() == Items.AIR || count < 1 || count > 99) return Optional.empty();
        ItemStack stack = new ItemStack(item.get(), count);
        CompoundTag components = tag.getCompound("components");
        for (String key : components.getAllKeys()) {
            // Only damage, custom name and the two enchantment kinds are read; any other component
            // key makes the whole parse return empty.
            DataComponentType<?> type = Stream.of(DataComponents.DAMAGE, DataComponents.CUSTOM_NAME, DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)
                    .filter(t -> t.toString().equals(key)).findFirst().orElse(null);
            if (type == null) return Optional.empty();
            Tag value = components.get(key);
            stack.patch.put(type, switch (value) {
                case NumericTag n -> n.getAsInt();
                case CompoundTag levels -> {
                    Object2IntLinkedOpenHashMap<Holder<Enchantment>> map = new Object2IntLinkedOpenHashMap<>();
                    // Each enchantment is built from its id with a fixed maximum level of 5
                    // instead of being looked up in the registry, so unknown ids are accepted.
                    for (String e : levels.getAllKeys()) map.put(new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(e)), new Enchantment(e, 5)), levels.getInt(e));
                    yield new ItemEnchantments(map);
                }
                default -> Component.literal(value.getAsString());
            });
        }
        return Optional.of(stack);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) { return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
