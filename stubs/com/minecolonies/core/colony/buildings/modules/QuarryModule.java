// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

/** The extra area a quarry digs: its radius around the hut, from y=1 up to the hut. */
public class QuarryModule extends AbstractBuildingModule {
    private final int radius;

    public QuarryModule(int radius) { this.radius = radius; }

    public Tuple<BlockPos, BlockPos> getAdditionalCorners() {
        BlockPos pos = building.getPosition();
        return new Tuple<>(new BlockPos(pos.getX() - radius, 1, pos.getZ() - radius), new BlockPos(pos.getX() + radius, pos.getY(), pos.getZ() + radius));
    }
}
