// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.util.NBTUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** A tower of a barracks; its saved "pos" names the barracks. */
public class BuildingBarracksTower extends AbstractBuilding {
    public BuildingBarracksTower(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "barrackstower"; }
    @Override public int getMaxBuildingLevel() { return 5; }

    /** Joins the barracks at pos (as its parent). */
    public void setBarracks(BuildingBarracks barracks) { setParent(barracks.getPosition()); barracks.addTower(getPosition()); }

    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = super.serializeNBT(provider);
        NBTUtils.writeBlockPos(tag, "pos", getParent());
        return tag;
    }
}
