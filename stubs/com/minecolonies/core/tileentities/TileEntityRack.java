// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.tileentities;

import com.minecolonies.api.tileentities.MinecoloniesTileEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/** A storage rack of a warehouse: 27 slots. */
public class TileEntityRack extends BlockEntity {
    protected final ItemStackHandler inventory;

    public TileEntityRack(BlockPos pos, BlockState state) { this(MinecoloniesTileEntities.RACK.get(), pos, state, 27); }

    protected TileEntityRack(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots) {
        super(type, pos, state);
        inventory = new ItemStackHandler(slots) {
            @Override protected void onContentsChanged(int slot) { setChanged(); }
        };
    }

    public ItemStackHandler getInventory() { return inventory; }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.put("inventory", inventory.serializeNBT(registries)); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { inventory.deserializeNBT(registries, tag.getCompound("inventory")); }
}
