// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute or relative (~) to the source's position. */
public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return BlockPos.containing((relX ? at.x : 0) + x, (relY ? at.y : 0) + y, (relZ ? at.z : 0) + z);
    }
}
