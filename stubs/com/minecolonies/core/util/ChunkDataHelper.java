// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.util;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.Colony;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ChunkDataHelper {
    private ChunkDataHelper() {}

    /** Claims (add) or releases the chunk at pos for the colony; another colony's claim is kept unless forced. */
    public static void tryClaim(Level world, BlockPos pos, boolean add, IColony colony, boolean forceOwnerChange) {
        ChunkPos chunk = new ChunkPos(pos);
        int owner = IColonyManager.getInstance().getClaimData(world.dimension(), chunk).getOwningColony();
        if (add) {
            if (owner != 0 && owner != colony.getID()) {
                if (!forceOwnerChange) return;
                ((Colony) IColonyManager.getInstance().getColonyByDimension(owner, world.dimension())).claim(chunk, false);
            }
            ((Colony) colony).claim(chunk, true);
        } else if (owner == colony.getID()) {
            ((Colony) colony).claim(chunk, false);
        }
    }
}
