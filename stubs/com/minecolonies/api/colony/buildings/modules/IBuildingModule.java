// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IBuildingModule {
    IBuilding getBuilding();
    IBuildingModule setBuilding(IBuilding building);
    BuildingEntry.ModuleProducer<?, ?> getProducer();
    void setProducer(BuildingEntry.ModuleProducer<?, ?> producer);
    default void serializeNBT(HolderLookup.Provider provider, CompoundTag tag) {}
    default void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {}
}
