// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.location;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface ILocation {
    BlockPos getInDimensionLocation();
    ResourceKey<Level> getDimension();

    record Static(BlockPos getInDimensionLocation, ResourceKey<Level> getDimension) implements ILocation {}
}
