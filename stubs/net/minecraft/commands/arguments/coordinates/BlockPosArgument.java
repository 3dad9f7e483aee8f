// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        BlockPos pos = getBlockPos(context, name);
        if (!level.hasChunkAt(pos)) throw new CommandSyntaxException("That position is not loaded", null, -1);
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) throw new CommandSyntaxException("That position is out of this world!", null, -1);
        return pos;
    }
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /**
     * Reads only absolute and ~ coordinates, so input such as ^ ^1 ^ fails here, whereas Minecraft
     * also accepts ^ local coordinates.
     */
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start); }
                reader.skip();
            }
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) { reader.skip(); if (!reader.canRead() || reader.peek() == ' ') continue; }
            values[i] = reader.readInt();
        }
        return new Coordinates(values[0], relative[0], values[1], relative[1], values[2], relative[2]);
    }
}
