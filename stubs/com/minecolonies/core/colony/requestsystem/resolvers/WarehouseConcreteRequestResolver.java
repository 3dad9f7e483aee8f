// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.requestsystem.resolvers;

import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractWarehouseRequestResolver;

/** The warehouse resolver for concrete (exact stack) requests. */
public class WarehouseConcreteRequestResolver extends AbstractWarehouseRequestResolver {
    public WarehouseConcreteRequestResolver(ILocation location, IToken<?> id) { super(location, id); }

    @Override protected int getWarehouseInternalCount(BuildingWareHouse warehouse, IRequest<?> request) { return count(warehouse, request); }
}
