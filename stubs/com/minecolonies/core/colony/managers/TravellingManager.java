// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.Colony;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;

/**
 * Citizens travelling out of the world (to a far destination): their entity is removed when they leave; when the
 * travel time has passed (or finishTravellingFor is called) they are done and their entity spawns again.
 */
public class TravellingManager {
    private record Travel(BlockPos target, long arrival) {}
    private final Colony colony;
    private final Map<Integer, Travel> travelling = new HashMap<>();

    public TravellingManager(Colony colony) { this.colony = colony; }

    public void startTravellingTo(ICitizenData citizen, BlockPos target, int travelTicks) {
        long arrival = travelTicks == Integer.MAX_VALUE ? Long.MAX_VALUE : colony.getTicks() + travelTicks;
        travelling.put(citizen.getId(), new Travel(target.immutable(), arrival));
        citizen.getEntity().ifPresent(e -> e.discard());
        citizen.setEntity(null);
    }

    public Optional<BlockPos> getTravellingTargetFor(int citizenId) {
        return Optional.ofNullable(travelling.get(citizenId)).map(Travel::target);
    }

    /** A travel whose time is up (a travel of 0 ticks at once) no longer holds the citizen back. */
    public boolean isTravelling(int citizenId) { Travel t = travelling.get(citizenId); return t != null && t.arrival > colony.getTicks(); }

    public void finishTravellingFor(int citizenId) { travelling.remove(citizenId); }

    /** Ends the travels whose time is up; the citizen then spawns at its target. */
    public void tick() {
        travelling.entrySet().removeIf(e -> {
            if (e.getValue().arrival > colony.getTicks()) return false;
            ICitizenData citizen = colony.getCitizenManager().getCivilian(e.getKey());
            if (citizen != null) {
                citizen.updateEntityIfNecessary();
                citizen.getEntity().ifPresent(en -> en.teleportTo(e.getValue().target.getX() + 0.5, e.getValue().target.getY(), e.getValue().target.getZ() + 0.5));
            }
            return true;
        });
    }
}
