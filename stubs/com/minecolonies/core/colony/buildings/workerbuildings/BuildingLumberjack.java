// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** The forester's hut: an optional area its worker is restricted to. */
public class BuildingLumberjack extends AbstractBuilding {
    private BlockPos startRestriction, endRestriction;

    public BuildingLumberjack(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "lumberjack"; }
    @Override public int getMaxBuildingLevel() { return 5; }

    public boolean shouldRestrict() { return startRestriction != null && endRestriction != null; }
    public BlockPos getStartRestriction() { return startRestriction; }
    public BlockPos getEndRestriction() { return endRestriction; }

    public void setRestrictedArea(BlockPos start, BlockPos end) {
        startRestriction = start.immutable(); endRestriction = end.immutable();
        getColony().markDirty();
    }

    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = super.serializeNBT(provider);
        if (shouldRestrict()) { tag.putLong("startRestriction", startRestriction.asLong()); tag.putLong("endRestriction", endRestriction.asLong()); }
        return tag;
    }

    @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        super.deserializeNBT(provider, tag);
        if (tag.contains("startRestriction")) setRestrictedArea(BlockPos.of(tag.getLong("startRestriction")), BlockPos.of(tag.getLong("endRestriction")));
    }
}
