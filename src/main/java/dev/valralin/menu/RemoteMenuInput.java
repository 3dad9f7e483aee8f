/*
 * Turns three typed strings into a BlockPos, rejecting values outside fixed horizontal and
 * vertical limits. Non-numeric text makes Integer.parseInt throw NumberFormatException.
 */
package dev.valralin.menu;

import net.minecraft.core.BlockPos;

/** Parses typed block coordinates and checks them against the world's limits. */
public final class RemoteMenuInput {
    private RemoteMenuInput() {}

    public static BlockPos center(String x, String y, String z) {
        int px = Integer.parseInt(x), py = Integer.parseInt(y), pz = Integer.parseInt(z);
        // Both limits are inclusive, so exactly 29,999,984 or -2,048 passes.
        if (px < -29_999_984 || px > 29_999_984 || pz < -29_999_984 || pz > 29_999_984
                || py < -2_048 || py > 2_047)
            throw new IllegalArgumentException("Coordinates are outside Minecraft's supported range.");
        return new BlockPos(px, py, pz);
    }
}
