// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.util;

public interface ProgressListener {
    void progressStartNoAbort(net.minecraft.network.chat.Component text);
}
