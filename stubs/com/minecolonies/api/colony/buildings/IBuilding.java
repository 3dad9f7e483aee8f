// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.SettingsModule;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;

public interface IBuilding extends IRequester {
    BlockPos getID();
    BlockPos getPosition();
    IColony getColony();
    BuildingEntry getBuildingType();
    String getSchematicName();
    int getBuildingLevel();
    void setBuildingLevel(int level);
    int getMaxBuildingLevel();
    boolean isBuilt();
    String getCustomName();
    String getBuildingDisplayName();
    Tuple<BlockPos, BlockPos> getCorners();
    String getStructurePack();
    String getBlueprintPath();
    BlockPos getParent();
    TileEntityColonyBuilding getTileEntity();

    <M extends IBuildingModule, V extends com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView> M getModule(BuildingEntry.ModuleProducer<M, V> producer);
    IBuildingModule getModule(int id);
    <M extends IBuildingModule, V extends com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView> boolean hasModule(BuildingEntry.ModuleProducer<M, V> producer);
    boolean hasModule(Class<?> type);
    <T> T getFirstModuleOccurance(Class<T> type);
    <T> List<T> getModulesByType(Class<T> type);
    <V> SettingsModule.Setting<V> getSetting(SettingsModule.Key<V> key);

    /** Queues a work order for the next level, claimed by the builder hut at builder (or unclaimed). */
    void requestUpgrade(Player player, BlockPos builder);

    IToken<?> createRequest(ICitizenData citizen, IDeliverable request, boolean async);
    Collection<IRequest<?>> getOpenRequests(int citizenId);
    Collection<IRequest<?>> getCompletedRequestsOfCitizenOrBuilding(ICitizenData citizen);
    void markRequestAsAccepted(ICitizenData citizen, IToken<?> token);
    /** Asks a courier to collect this hut's inventory; false when no warehouse takes the request. */
    boolean createPickupRequest(int priority, boolean force);
    /** Removes the building from its colony (its citizens leave it). */
    void destroy();

    CompoundTag serializeNBT(HolderLookup.Provider provider);
    void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag);
}
