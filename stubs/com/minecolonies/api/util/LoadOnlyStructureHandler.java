// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.util;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.AbstractStructureHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A handler that only reads a blueprint placed at pos (nothing is placed through it). */
public class LoadOnlyStructureHandler extends AbstractStructureHandler {
    public LoadOnlyStructureHandler(Level world, BlockPos pos, Blueprint blueprint, RotationMirror transform) { super(world, pos, blueprint, transform); }
}
