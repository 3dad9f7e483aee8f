// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class BuildingWareHouse extends AbstractBuilding implements IWareHouse {
    private final List<BlockPos> containers = new ArrayList<>();

    public BuildingWareHouse(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "warehouse"; }
    @Override public int getMaxBuildingLevel() { return 5; }
    @Override public List<BlockPos> getContainers() { return List.copyOf(containers); }
    /** Registers a rack of this warehouse (MineColonies does this for the racks of the built blueprint). */
    public void addContainerPosition(BlockPos pos) { if (!containers.contains(pos)) { containers.add(pos.immutable()); getColony().markDirty(); } }

    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = super.serializeNBT(provider);
        tag.putLongArray("containers", containers.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        super.deserializeNBT(provider, tag);
        containers.clear();
        for (long l : tag.getLongArray("containers")) containers.add(BlockPos.of(l));
    }
}
