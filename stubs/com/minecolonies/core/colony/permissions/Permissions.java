// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.permissions;

import com.minecolonies.api.colony.permissions.Action;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class Permissions {
    private UUID owner;
    private String ownerName;

    public Permissions(UUID owner, String ownerName) { this.owner = owner; this.ownerName = ownerName; }
    public UUID getOwner() { return owner; }
    public String getOwnerName() { return ownerName; }
    /** Only the owner holds permissions in this stand-in (officers are not modelled). */
    public boolean hasPermission(Player player, Action action) { return player != null && player.getUUID().equals(owner); }
}
