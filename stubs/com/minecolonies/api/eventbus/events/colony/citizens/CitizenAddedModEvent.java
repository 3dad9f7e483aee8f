// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.eventbus.events.colony.citizens;

import com.minecolonies.api.colony.ICitizenData;

public record CitizenAddedModEvent(ICitizenData getCitizen, CitizenAddedSource getSource) {
    public enum CitizenAddedSource { BORN, HIRED, RESURRECTED, COMMANDS, INITIAL }
}
