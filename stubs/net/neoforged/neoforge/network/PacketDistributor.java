// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Client and server run in one process: the local player is the only connected client. */
public final class PacketDistributor {
    private PacketDistributor() {}

    /** From the local player to its ServerPlayer on the integrated server. */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        NetworkRegistry.send(payload, true, mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
    }

    /** To the client of that player; players without a client (e.g. fake players) receive nothing. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Player local = Minecraft.getInstance().player;
        // Other players get nothing here; NeoForge sends to any connected ServerPlayer.
        if (local != null && local.getUUID().equals(player.getUUID())) NetworkRegistry.send(payload, false, local);
    }
}
