// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.ai.minimal;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.ai.statemachine.states.IState;
import com.minecolonies.api.util.FoodUtils;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;

/**
 * A hungry citizen's meal: food in its inventory is eaten; else it looks for a restaurant (a building whose hut holds
 * food), goes there and takes food; else it goes home and takes food from there.
 */
public class EntityAIEatTask {
    public enum EatingState implements IState { IDLE, CHECK_FOR_FOOD, GO_TO_HUT, SEARCH_RESTAURANT, GO_TO_RESTAURANT, WAIT_FOR_FOOD, GET_FOOD_YOURSELF, EAT }

    private final EntityCitizen citizen;
    private IBuilding restaurant;

    public EntityAIEatTask(EntityCitizen citizen) { this.citizen = citizen; }

    public EatingState goToHut() {
        IBuilding home = citizen.getCitizenData().getHomeBuilding();
        if (home == null) return EatingState.SEARCH_RESTAURANT;
        return EntityNavigationUtils.walkToBuilding(citizen, home) ? EatingState.GET_FOOD_YOURSELF : EatingState.GO_TO_HUT;
    }

    public EatingState searchRestaurant() {
        var data = citizen.getCitizenData();
        for (IBuilding b : data.getColony().getServerBuildingManager().getBuildings().values())
            if (FoodUtils.checkForFoodInBuilding(data, null, b) != null) { restaurant = b; return EatingState.GO_TO_RESTAURANT; }
        return EatingState.GO_TO_HUT;
    }

    public EatingState goToRestaurant() {
        if (restaurant == null) return EatingState.SEARCH_RESTAURANT;
        return EntityNavigationUtils.walkToBuilding(citizen, restaurant) ? EatingState.GET_FOOD_YOURSELF : EatingState.GO_TO_RESTAURANT;
    }

    /** Takes one food from the restaurant (or home) hut into the citizen's inventory. */
    public EatingState getFoodYourself() {
        var data = citizen.getCitizenData();
        IBuilding from = restaurant != null ? restaurant : data.getHomeBuilding();
        if (from == null || from.getTileEntity() == null) return EatingState.SEARCH_RESTAURANT;
        var hut = from.getTileEntity().getInventory();
        int slot = FoodUtils.getBestFoodForCitizen(hut, data, restaurant);
        if (slot < 0) return EatingState.SEARCH_RESTAURANT;
        net.neoforged.neoforge.items.ItemHandlerHelper.insertItem(data.getInventory(), hut.extractItem(slot, 1, false), false);
        return EatingState.EAT;
    }
}
