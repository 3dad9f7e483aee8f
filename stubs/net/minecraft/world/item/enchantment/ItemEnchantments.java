// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    private final Object2IntMap<Holder<Enchantment>> enchantments;

    /**
     * No tooltip flag, and any level is accepted, where the game rejects levels outside 0 to 255.
     */
    public ItemEnchantments(Object2IntMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return enchantments.object2IntEntrySet(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }
}
