// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss) { super(location); this.blockPos = blockPos; this.miss = miss; }

    public BlockPos getBlockPos() { return blockPos; }
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
