// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
    /**
     * Takes no width or height here.
     */
    public void init(Minecraft minecraft) { this.minecraft = minecraft; init(); }
    protected void init() {}
    public void tick() {}
    public void removed() {}
    public void onClose() { Minecraft.getInstance().setScreen(null); }
}
