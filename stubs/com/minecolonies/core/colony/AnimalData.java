// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.util.BlockPosUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** A colony animal and the building (its home) it belongs to. */
public class AnimalData {
    private final IColony colony;
    private IBuilding homeBuilding;
    private int id;

    public AnimalData(IColony colony) { this.colony = colony; }

    public IBuilding getHomeBuilding() { return homeBuilding; }
    public void setHomeBuilding(IBuilding building) { homeBuilding = building; }
    public void onRemoveBuilding(IBuilding building) { if (homeBuilding == building) homeBuilding = null; }

    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        if (homeBuilding != null) BlockPosUtil.write(tag, "animalhome", homeBuilding.getPosition());
        return tag;
    }

    /** Reads the animal; its home is looked up among the colony's buildings known now. */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        id = nbt.getInt("id");
        homeBuilding = nbt.contains("animalhome") ? colony.getServerBuildingManager().getBuilding(BlockPosUtil.read(nbt, "animalhome")) : null;
    }

    public void serializeViewNetworkData(RegistryFriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeBoolean(homeBuilding != null);
        if (homeBuilding != null) buf.writeLong(homeBuilding.getPosition().asLong());
    }
}
