// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command; replies go to the player's chat (ServerPlayer.messages) or, for the console, to standard output. */
public class CommandSourceStack {
    /**
     * The player, or for the console a fixed position and name, and the getters for player-bound
     * values fall back to these when no player is set.
     */
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final String name;

    public CommandSourceStack(ServerPlayer player, MinecraftServer server, ServerLevel level, Vec3 position, String name) {
        this.player = player; this.server = server; this.level = level; this.position = position; this.name = name;
    }

    public ServerPlayer getPlayer() { return player; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here", null, -1);
        return player;
    }
    public Entity getEntity() { return player; }
    public boolean isPlayer() { return player != null; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return player != null ? player.position() : position; }
    public String getTextName() { return name; }
    /**
     * Every permission level passes in this stub, unlike Minecraft, which compares it with the
     * source's permission level.
     */
    public boolean hasPermission(int level) { return true; }

    public void sendSystemMessage(Component message) { if (player != null) player.sendSystemMessage(message); else System.out.println(message.getString()); }
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { sendSystemMessage(message); }
}
