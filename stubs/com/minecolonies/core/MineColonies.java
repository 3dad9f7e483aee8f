// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core;

import java.util.function.Supplier;

/** MineColonies' configuration (server values at their defaults). */
public final class MineColonies {
    private MineColonies() {}

    public static final class ServerConfig {
        /** Maximum colony claim radius in chunks. */
        public final Supplier<Integer> maxColonySize = () -> 20;
    }

    public static final class Config {
        private final ServerConfig server = new ServerConfig();
        public ServerConfig getServer() { return server; }
    }

    private static final Config CONFIG = new Config();

    public static Config getConfig() { return CONFIG; }
}
