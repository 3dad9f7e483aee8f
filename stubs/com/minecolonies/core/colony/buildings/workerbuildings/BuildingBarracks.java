// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class BuildingBarracks extends AbstractBuilding {
    private final List<BlockPos> towers = new ArrayList<>();

    public BuildingBarracks(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "barracks"; }
    @Override public int getMaxBuildingLevel() { return 5; }
    public List<BlockPos> getTowers() { return List.copyOf(towers); }
    public void addTower(BlockPos pos) { if (!towers.contains(pos)) towers.add(pos.immutable()); }

    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = super.serializeNBT(provider);
        tag.putLongArray("towers", towers.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        super.deserializeNBT(provider, tag);
        towers.clear();
        for (long l : tag.getLongArray("towers")) towers.add(BlockPos.of(l));
    }
}
