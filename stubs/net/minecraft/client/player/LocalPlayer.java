// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The client's view of the player: in one process it shows the server player's inventory, position and chat. */
public class LocalPlayer extends Player {
    private final Player server;

    public LocalPlayer(ClientLevel level, Player server) {
        super(level, server.blockPosition(), 0, server.getGameProfile());
        this.server = server;
        // The game keeps a separate synced copy instead.
        this.inventory = server.getInventory();
        this.messages = server.messages;
    }

    @Override public Vec3 position() { return server.position(); }
}
