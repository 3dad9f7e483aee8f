// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.CompatibilityManager;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    static IColonyManager getInstance() { return ColonyManager.INSTANCE; }
    IColony getColonyByDimension(int id, ResourceKey<Level> dimension);
    IColony getColonyByPosFromWorld(Level level, BlockPos pos);
    IChunkClaimData getClaimData(ResourceKey<Level> dimension, ChunkPos pos);
    CompatibilityManager getCompatibilityManager();
    IRecipeManager getRecipeManager();
    /** Creates a colony owned by the player, centred at pos, claiming the chunks within radius 2. */
    Colony createColony(ServerLevel level, BlockPos pos, Player owner, String name, String pack);
    List<IColony> getColonies(Level level);
}
