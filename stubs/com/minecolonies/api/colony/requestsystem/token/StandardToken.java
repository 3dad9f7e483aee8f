// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.token;

import java.util.UUID;

public record StandardToken(UUID getIdentifier) implements IToken<UUID> {
    public StandardToken() { this(UUID.randomUUID()); }
}
