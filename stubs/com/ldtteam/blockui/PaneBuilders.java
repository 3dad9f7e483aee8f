// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui;

import net.minecraft.network.chat.Component;

public final class PaneBuilders {
    private PaneBuilders() {}

    public static void singleLineTooltip(Component text, Pane target) { target.tooltip = text; }
}
