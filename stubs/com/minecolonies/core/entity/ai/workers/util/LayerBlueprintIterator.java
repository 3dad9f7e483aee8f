// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.workers.util;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.structure.IStructureHandler;

/** Iterates one layer (y) of a blueprint at a time. */
public class LayerBlueprintIterator extends AbstractBlueprintIterator {
    private int layer;

    public LayerBlueprintIterator(IStructureHandler handler) { super(handler); }
    public int getLayer() { return layer; }
    public void setLayer(int layer) { this.layer = layer; reset(); }
}
