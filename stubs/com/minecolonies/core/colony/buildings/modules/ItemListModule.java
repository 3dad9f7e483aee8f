// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.crafting.ItemStorage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A list of chosen items (saplings a forester cuts, flowers a florist grows, ...). */
public class ItemListModule extends AbstractBuildingModule {
    private final String id;
    private final List<ItemStorage> items = new ArrayList<>();

    public ItemListModule(String id) { this.id = id; }

    public String getListIdentifier() { return id; }
    public boolean isItemInList(ItemStorage item) { return items.contains(item); }
    public void addItem(ItemStorage item) { if (!items.contains(item)) { items.add(item); markDirty(); } }
    public void removeItem(ItemStorage item) { if (items.remove(item)) markDirty(); }
    public List<ItemStorage> getList() { return List.copyOf(items); }

    @Override
    public void serializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        ListTag list = new ListTag();
        for (ItemStorage item : items) list.add(item.getItemStack().save(provider));
        tag.put("items", list);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        items.clear();
        ListTag list = tag.getList("items", 10);
        for (int i = 0; i < list.size(); i++)
            net.minecraft.world.item.ItemStack.parse(provider, list.getCompound(i)).ifPresent(s -> items.add(new ItemStorage(s)));
    }
}
