// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * Only navigation and move control are set up; Minecraft's goal selectors and AI ticking are
 * absent.
 */
public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected MoveControl moveControl = new MoveControl(this);

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); navigation = createNavigation(level); }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
}
