package dev.valralin.surveyor;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

/** MineColonies building owning a Surveyor worker slot. */
public final class BuildingSurveyor extends AbstractBuilding {
    /**
     * Passes the colony and hut location to the base building and adds no state of its own.
     */
    public BuildingSurveyor(IColony colony, BlockPos location) { super(colony, location); }
    /** Schematic name of this building. */
    @Override public String getSchematicName() { return "surveyor"; }
    /** Highest level this building can be upgraded to. */
    @Override public int getMaxBuildingLevel() { return 5; }
}
