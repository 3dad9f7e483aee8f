package dev.valralin.surveyor;

import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

/** Placeable hut block for the Surveyor building. */
public final class BlockHutSurveyor extends AbstractBlockHut<BlockHutSurveyor> {
    /** Registry/data key fixing the hut identity. */
    @Override public String getHutName() { return "blockhutsurveyor"; }
    /** Placeable MineColonies building record. */
    @Override public BuildingEntry getBuildingEntry() { return SurveyorRegistration.SURVEYOR.get(); }
}
