// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony;

/** Client view of a colony; in this stand-in the views read the server colony of the same process. */
public interface IColonyView {
    int getID();
    String getName();
}
