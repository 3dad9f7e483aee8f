// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.MinecoloniesAdvancedPathNavigate;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class AbstractEntityCitizen extends PathfinderMob {
    protected AbstractEntityCitizen(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    public abstract ICitizenData getCitizenData();

    public InventoryCitizen getInventoryCitizen() { return getCitizenData().getInventory(); }

    @Override protected PathNavigation createNavigation(Level level) { return new MinecoloniesAdvancedPathNavigate(this, level); }
    @Override public MinecoloniesAdvancedPathNavigate getNavigation() { return (MinecoloniesAdvancedPathNavigate) navigation; }
}
