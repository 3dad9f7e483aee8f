// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

public abstract class AbstractBuildingModule implements IBuildingModule {
    protected IBuilding building;
    private BuildingEntry.ModuleProducer<?, ?> producer;

    @Override public IBuilding getBuilding() { return building; }
    @Override public IBuildingModule setBuilding(IBuilding building) { this.building = building; return this; }
    @Override public BuildingEntry.ModuleProducer<?, ?> getProducer() { return producer; }
    @Override public void setProducer(BuildingEntry.ModuleProducer<?, ?> producer) { this.producer = producer; }
    public void markDirty() { if (building != null) building.getColony().markDirty(); }
}
