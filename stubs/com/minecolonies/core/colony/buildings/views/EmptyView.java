// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.views;

import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import net.minecraft.core.BlockPos;

public class EmptyView extends IBuildingView.Simple {
    public EmptyView(IColonyView colony, BlockPos pos) { super(colony, pos); }
}
