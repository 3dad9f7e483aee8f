/*
 * Adds a building module with no state or behaviour, paired with SurveyorMenuView.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;

public final class SurveyorMenuModule extends AbstractBuildingModule {}
