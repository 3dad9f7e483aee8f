/*
 * Immutable survey cargo: whether payment was taken, at most one tool, and up to 16 sample stacks
 * holding 16 items in total. Stacks are copied on construction and in each accessor, so callers
 * cannot change the stored ItemStacks. Unpaid cargo must be empty. save writes version 1, and load
 * refuses a tag with a pending key and then checks the schema before parsing items.
 */
package dev.valralin.surveyor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public record SurveyCargo(boolean paid, ItemStack tool, List<ItemStack> samples) {
    public SurveyCargo {
        tool = tool.copy(); samples = samples.stream().map(ItemStack::copy).toList();
        int count = samples.stream().mapToInt(ItemStack::getCount).sum();
        // Checks each stack and the total. For example, stacks of 10 and 7 pass one by one, but
        // their total of 17 is rejected.
        if (samples.size() > 16 || samples.stream().anyMatch(s -> s.isEmpty() || s.getCount() > 16) || count > 16 || (!tool.isEmpty() && tool.getCount() != 1) || (!paid && (!tool.isEmpty() || !samples.isEmpty())))
            throw new IllegalArgumentException("Invalid survey cargo");
    }
    @Override public ItemStack tool() { return tool.copy(); }
    @Override public List<ItemStack> samples() { return samples.stream().map(ItemStack::copy).toList(); }
    public int count() { return samples.stream().mapToInt(ItemStack::getCount).sum(); }
    public static SurveyCargo empty() { return new SurveyCargo(false, ItemStack.EMPTY, List.of()); }
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        t.putInt("version", 1); t.putBoolean("paid", paid);
        // An empty tool is not written, and load reads a missing tool key as EMPTY.
        if (!tool.isEmpty()) t.put("tool", tool.save(registries));
        ListTag list = new ListTag(); samples.forEach(s -> list.add(s.save(registries))); t.put("samples", list);
        return t;
    }
    public static SurveyCargo load(CompoundTag t, HolderLookup.Provider registries) {
        if (t.contains("pending")) throw new IllegalStateException("Interrupted survey custody requires recovery");
        if (t.getInt("version") != 1 || !t.contains("paid", Tag.TAG_BYTE) || !t.contains("samples", Tag.TAG_LIST)) throw new IllegalArgumentException("Invalid survey cargo schema");
        // The element type is checked only when the list is non-empty.
        ListTag list = (ListTag) t.get("samples"); if (list.size() > 16 || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid survey samples");
        List<ItemStack> samples = new ArrayList<>();
        // One sample that fails to parse fails the whole load.
        for (Tag value : list) samples.add(ItemStack.parse(registries, value).orElseThrow(() -> new IllegalArgumentException("Unknown survey sample")));
        return new SurveyCargo(t.getBoolean("paid"), t.contains("tool") ? ItemStack.parse(registries, t.getCompound("tool")).orElseThrow(() -> new IllegalArgumentException("Unknown survey tool")) : ItemStack.EMPTY, samples);
    }
}
