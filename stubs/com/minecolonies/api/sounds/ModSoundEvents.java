// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.sounds;

import java.util.HashMap;
import java.util.Map;

/** Citizen sound sets by job name (the sounds themselves are not modelled: each set is named by its job). */
public final class ModSoundEvents {
    private ModSoundEvents() {}

    public static final Map<String, Object> CITIZEN_SOUND_EVENTS = new HashMap<>(Map.of("unemployed", "unemployed", "builder", "builder",
        "deliveryman", "deliveryman"));
}
