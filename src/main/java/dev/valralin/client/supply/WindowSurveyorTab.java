/*
 * Module tab built from the valralin surveyor-tab layout, whose one button passes the colony id,
 * the building id and this tab to SupplyMenuClient.openSurvey.
 */
package dev.valralin.client.supply;

import com.minecolonies.core.client.gui.AbstractModuleWindow;

import dev.valralin.surveyor.SurveyorMenuView;

import net.minecraft.resources.ResourceLocation;

/** Surveyor module tab; its button opens the survey menu. */
public final class WindowSurveyorTab extends AbstractModuleWindow<SurveyorMenuView>
{
    public WindowSurveyorTab(final SurveyorMenuView view)
    {
        super(view, ResourceLocation.fromNamespaceAndPath("valralin", "gui/supply/surveyor-tab.xml"));
        registerButton("surveys", () -> SupplyMenuClient.openSurvey(view.getColony().getID(), view.getBuildingView().getID(), this));
    }
}
