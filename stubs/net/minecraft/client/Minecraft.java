// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

/** The client: one instance per process; the host sets its level and player. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() { return INSTANCE; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }

    /**
     * Unlike the game, null stays null, with no title or death screen.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(this);
    }

    /** One client tick: the open screen ticks. */
    public void tick() { if (screen != null) screen.tick(); }
}
