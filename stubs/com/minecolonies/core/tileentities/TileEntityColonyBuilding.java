// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.tileentities;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.tileentities.MinecoloniesTileEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a hut: its colony id and an inventory (the hut's rack). */
public class TileEntityColonyBuilding extends TileEntityRack {
    private int colonyId;

    public TileEntityColonyBuilding(BlockPos pos, BlockState state) { super(MinecoloniesTileEntities.BUILDING.get(), pos, state, 27); }

    public void setColonyId(int id) { colonyId = id; setChanged(); }
    public int getColonyId() { return colonyId; }

    public IColony getColony() {
        return level == null ? null : IColonyManager.getInstance().getColonyByDimension(colonyId, level.dimension());
    }

    public IBuilding getBuilding() {
        IColony colony = getColony();
        return colony == null ? null : colony.getServerBuildingManager().getBuilding(worldPosition);
    }

    public BlockPos getPosition() { return worldPosition; }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); tag.putInt("colony", colonyId); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); colonyId = tag.getInt("colony"); }
}
