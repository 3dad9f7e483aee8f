// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class BlockPosUtil {
    private BlockPosUtil() {}

    public static void write(CompoundTag tag, String key, BlockPos pos) {
        CompoundTag p = new CompoundTag();
        p.putInt("x", pos.getX()); p.putInt("y", pos.getY()); p.putInt("z", pos.getZ());
        tag.put(key, p);
    }

    public static BlockPos read(CompoundTag tag, String key) {
        CompoundTag p = tag.getCompound(key);
        return new BlockPos(p.getInt("x"), p.getInt("y"), p.getInt("z"));
    }

    public static double getDistance(BlockPos a, BlockPos b) { return Math.sqrt(a.distSqr(b)); }
}
