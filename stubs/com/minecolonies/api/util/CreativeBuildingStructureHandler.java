// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.AbstractStructureHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Places a building's blueprint at once, creative style. */
public class CreativeBuildingStructureHandler extends AbstractStructureHandler {
    public CreativeBuildingStructureHandler(Level world, BlockPos pos, Blueprint blueprint, RotationMirror transform) { super(world, pos, blueprint, transform); }
    @Override public boolean isCreative() { return true; }
}
