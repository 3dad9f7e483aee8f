// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    /** A player standing at the level's surface above 0,0 (join it with server.getPlayerList().placeNewPlayer). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, new net.minecraft.core.BlockPos(0, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public MinecraftServer getServer() { return server; }
    /**
     * Only appended to messages here; Minecraft sends it to the client.
     */
    public void sendSystemMessage(Component message) { messages.add(message.getString()); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, server, serverLevel(), position(), getName().getString()); }
}
