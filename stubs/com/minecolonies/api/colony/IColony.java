// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.research.IResearchManager;
import com.minecolonies.core.colony.managers.BuildingManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.managers.TravellingManager;
import com.minecolonies.core.colony.managers.WorkManager;
import com.minecolonies.core.colony.permissions.Permissions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();
    String getName();
    BlockPos getCenter();
    Level getWorld();
    ResourceKey<Level> getDimension();
    Permissions getPermissions();
    BuildingManager getServerBuildingManager();
    CitizenManager getCitizenManager();
    WorkManager getWorkManager();
    TravellingManager getTravellingManager();
    IResearchManager getResearchManager();
    IRequestManager getRequestManager();
    void markDirty();
    CompoundTag write(CompoundTag tag, HolderLookup.Provider provider);
    void read(CompoundTag tag, HolderLookup.Provider provider);
}
