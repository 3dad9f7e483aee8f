// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api;

import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;

public final class MinecoloniesAPIProxy {
    private MinecoloniesAPIProxy() {}

    public static IMinecoloniesAPI getInstance() { return CommonMinecoloniesAPIImpl.get(); }
}
