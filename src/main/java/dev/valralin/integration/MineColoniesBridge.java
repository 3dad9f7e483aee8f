/*
 * Records once whether the MineColonies API came up: verifyLoaded throws if the API, its colony
 * manager or its building registry is null, and only otherwise sets the volatile flag that ready()
 * reports to any thread.
 */
package dev.valralin.integration;

import com.minecolonies.api.IMinecoloniesAPI;
import com.mojang.logging.LogUtils;

public final class MineColoniesBridge {
    private static volatile boolean ready;

    public static void verifyLoaded() {
        var api = IMinecoloniesAPI.getInstance();
        if (api == null || api.getColonyManager() == null || api.getBuildingRegistry() == null) {
            throw new IllegalStateException("MineColonies API did not initialize");
        }
        ready = true;
        LogUtils.getLogger().info("Colony Horizons connected to the MineColonies API");
    }

    public static boolean ready() {
        return ready;
    }

    private MineColoniesBridge() {}
}
