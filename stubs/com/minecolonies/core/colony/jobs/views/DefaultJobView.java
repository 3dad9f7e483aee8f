// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.jobs.views;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyView;

public class DefaultJobView {
    private final IColonyView colony;
    private final ICitizenData citizen;

    public DefaultJobView(IColonyView colony, ICitizenData citizen) { this.colony = colony; this.citizen = citizen; }
    public IColonyView getColonyView() { return colony; }
    public ICitizenData getCitizen() { return citizen; }
}
