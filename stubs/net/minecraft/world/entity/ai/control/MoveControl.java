// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Walking is done at once: the mob stands at the wanted position. */
public class MoveControl {
    protected final Mob mob;
    public MoveControl(Mob mob) { this.mob = mob; }
    /**
     * Ignores speed; Minecraft walks there over ticks.
     */
    public void setWantedPosition(double x, double y, double z, double speed) { mob.setPos(x, y, z); }
}
