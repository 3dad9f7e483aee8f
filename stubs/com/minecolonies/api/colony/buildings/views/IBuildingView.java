// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings.views;

import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public interface IBuildingView {
    BlockPos getID();
    IColonyView getColony();
    List<AbstractBuildingModuleView> getModuleViews();

    /** Host entry point: the client view of a server building, with one view per module producer that has a view. */
    static IBuildingView of(IBuilding building) {
        var colony = building.getColony();
        IColonyView colonyView = new IColonyView() {
            @Override public int getID() { return colony.getID(); }
            @Override public String getName() { return colony.getName(); }
        };
        IBuildingView view = building.getBuildingType().getBuildingViewProducer().get().apply(colonyView, building.getPosition());
        for (BuildingEntry.ModuleProducer<?, ?> producer : building.getBuildingType().getModuleProducers()) {
            if (producer.getViewProducer() == null) continue;
            AbstractBuildingModuleView moduleView = producer.getViewProducer().get().get();
            moduleView.setProducer(producer);
            moduleView.setBuildingView(view);
            view.getModuleViews().add(moduleView);
        }
        return view;
    }

    /** Holds the ids and the module views. */
    class Simple implements IBuildingView {
        private final IColonyView colony;
        private final BlockPos pos;
        private final List<AbstractBuildingModuleView> modules = new ArrayList<>();

        public Simple(IColonyView colony, BlockPos pos) { this.colony = colony; this.pos = pos; }
        @Override public BlockPos getID() { return pos; }
        @Override public IColonyView getColony() { return colony; }
        @Override public List<AbstractBuildingModuleView> getModuleViews() { return modules; }
    }
}
