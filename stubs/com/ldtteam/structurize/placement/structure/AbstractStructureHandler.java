// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.placement.structure;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class AbstractStructureHandler implements IStructureHandler {
    private final Level world;
    private final BlockPos worldPos;
    private final Blueprint blueprint;

    /** Turns the blueprint (in place) by the given transform. */
    protected AbstractStructureHandler(Level world, BlockPos worldPos, Blueprint blueprint, RotationMirror transform) {
        this.world = world; this.worldPos = worldPos; this.blueprint = blueprint;
        if (transform != RotationMirror.NONE) blueprint.rotateWithMirror(transform);
    }

    @Override public Blueprint getBluePrint() { return blueprint; }
    @Override public Level getWorld() { return world; }
    @Override public BlockPos getCenterPos() { return worldPos; }
}
