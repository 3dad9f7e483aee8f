// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import java.util.ArrayList;
import java.util.List;

/** The warehouse's queue of delivery and pickup requests waiting for a courier. */
public class WarehouseRequestQueueModule extends AbstractBuildingModule {
    private final List<IToken<?>> requestList = new ArrayList<>();

    public List<IToken<?>> getMutableRequestList() { return requestList; }
    public void addRequest(IToken<?> token) { requestList.add(token); }
}
