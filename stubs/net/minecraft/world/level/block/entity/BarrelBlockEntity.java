// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends BlockEntity implements Container {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));

    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BARREL, pos, state); }

    public int getContainerSize() { return items.size(); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) {
            CompoundTag row = (CompoundTag) items.get(i).save(registries);
            row.putByte("Slot", (byte) i);
            list.add(row);
        }
        tag.put("Items", list);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        Collections.fill(items, ItemStack.EMPTY);
        for (Tag t : tag.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) t;
            // A Slot value of 27 or more throws here, while vanilla skips slots outside the
            // container; vanilla also handles loot-table barrels, which this stub ignores.
            items.set(row.getByte("Slot") & 255, ItemStack.parseOptional(registries, row));
        }
    }
}
