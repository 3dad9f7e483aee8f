// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A hut's taught recipes (tokens into the colony recipe manager), limited by the building level. */
public abstract class AbstractCraftingBuildingModule extends AbstractBuildingModule {
    private static final int RECIPES_PER_LEVEL = 10;
    protected final JobEntry jobEntry;
    protected final List<IToken<?>> recipes = new ArrayList<>();
    protected final List<IToken<?>> disabledRecipes = new ArrayList<>();

    protected AbstractCraftingBuildingModule(JobEntry jobEntry) { this.jobEntry = jobEntry; }

    public abstract Set<CraftingType> getSupportedCraftingTypes();

    public String getCustomRecipeKey() { return building.getBuildingType().getRegistryName().getPath() + "_" + getId(); }
    public String getId() { return "custom"; }
    public List<IToken<?>> getRecipes() { return List.copyOf(recipes); }

    /** A recipe fits when it has an output and (for a grid) needs at most this module's grid. */
    public boolean isRecipeCompatible(IGenericRecipe recipe) { return !recipe.getPrimaryOutput().isEmpty() && recipe.getGridSize() <= 3; }

    protected int getMaxRecipes() { return RECIPES_PER_LEVEL * Math.max(1, building.getBuildingLevel()); }
    protected int getActiveRecipes() { return recipes.size() - disabledRecipes.size(); }

    public boolean addRecipe(IToken<?> token) {
        if (recipes.contains(token) || getActiveRecipes() >= getMaxRecipes()) return false;
        IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipes().get(token);
        if (storage == null) return false;
        recipes.add(token);
        markDirty();
        return true;
    }

    /** Vanilla crafting grid recipes. */
    public static class Crafting extends AbstractCraftingBuildingModule {
        public Crafting(JobEntry jobEntry) { super(jobEntry); }
        @Override public Set<CraftingType> getSupportedCraftingTypes() { return Set.of(CraftingType.CRAFTING); }
        @Override public String getId() { return "crafting"; }
    }

    /** Furnace recipes. */
    public static class Smelting extends AbstractCraftingBuildingModule {
        public Smelting(JobEntry jobEntry) { super(jobEntry); }
        @Override public Set<CraftingType> getSupportedCraftingTypes() { return Set.of(CraftingType.SMELTING); }
        @Override public String getId() { return "smelting"; }
    }

    /** Domum Ornamentum's architect's cutter recipes (none here). */
    public static class Domum extends AbstractCraftingBuildingModule {
        public Domum(JobEntry jobEntry) { super(jobEntry); }
        /**
         * MineColonies' Domum module supports the architect's cutter crafting type; this stub
         * returns an empty set, so it claims no crafting type at all.
         */
        @Override public Set<CraftingType> getSupportedCraftingTypes() { return Set.of(); }
        @Override public String getId() { return "domum"; }
    }
}
