// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui;

import com.ldtteam.blockui.views.BOWindow;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen a BlockUI window is shown on: setting it as the client's screen opens the window. */
public class BOScreen extends Screen {
    private final BOWindow window;

    public BOScreen(BOWindow window) { super(Component.literal("")); this.window = window; }

    public BOWindow getWindow() { return window; }

    @Override protected void init() { window.onOpened(); }
}
