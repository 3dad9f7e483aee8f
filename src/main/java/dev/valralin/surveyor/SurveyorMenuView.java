/*
 * Provides the client view of the hut's exploration module. It reads nothing from the network
 * buffer, shows the label "Exploration" with MineColonies' main module icon, and opens
 * WindowSurveyorTab as its window.
 */
package dev.valralin.surveyor;

import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;

import dev.valralin.client.supply.WindowSurveyorTab;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SurveyorMenuView extends AbstractBuildingModuleView {
    @Override public void deserialize(RegistryFriendlyByteBuf buf) {}
    @Override public Component getDesc() { return Component.literal("Exploration"); }
    @Override public ResourceLocation getIconResourceLocation() { return ResourceLocation.fromNamespaceAndPath("minecolonies", "textures/gui/modules/main.png"); }
    @Override public BOWindow getWindow() { return new WindowSurveyorTab(this); }
}
