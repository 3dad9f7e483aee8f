// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class NBTUtils {
    private NBTUtils() {}

    public static void writeBlockPos(CompoundTag tag, String key, BlockPos pos) { tag.putIntArray(key, new int[] {pos.getX(), pos.getY(), pos.getZ()}); }

    public static BlockPos readBlockPos(CompoundTag tag, String key) {
        int[] p = tag.getIntArray(key);
        return p.length == 3 ? new BlockPos(p[0], p[1], p[2]) : BlockPos.ZERO;
    }
}
