// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings.modules;

import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Client view of a building module (the host makes views from the server building: IBuildingView.of). */
public abstract class AbstractBuildingModuleView {
    protected IBuildingView buildingView;
    private BuildingEntry.ModuleProducer<?, ?> producer;

    public void setBuildingView(IBuildingView view) { buildingView = view; }
    public IBuildingView getBuildingView() { return buildingView; }
    public IColonyView getColony() { return buildingView.getColony(); }
    public BuildingEntry.ModuleProducer<?, ?> getProducer() { return producer; }
    public void setProducer(BuildingEntry.ModuleProducer<?, ?> producer) { this.producer = producer; }

    public void deserialize(RegistryFriendlyByteBuf buf) {}
    public abstract BOWindow getWindow();
    public Component getDesc() { return Component.literal(producer == null ? "" : producer.key); }
    public ResourceLocation getIconResourceLocation() { return ResourceLocation.fromNamespaceAndPath("minecolonies", "textures/gui/modules/main.png"); }
}
