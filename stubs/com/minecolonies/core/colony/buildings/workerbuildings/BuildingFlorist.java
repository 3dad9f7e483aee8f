// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BuildingFlorist extends AbstractBuilding {
    /** Flowers by the level that unlocks them. */
    private static final String[][] FLOWERS = {
        {"dandelion", "poppy"}, {"blue_orchid", "allium"}, {"azure_bluet", "red_tulip", "orange_tulip"},
        {"white_tulip", "pink_tulip", "oxeye_daisy"}, {"cornflower", "lily_of_the_valley"}};

    public BuildingFlorist(IColony colony, BlockPos pos) { super(colony, pos); }
    @Override public String getSchematicName() { return "florist"; }
    @Override public int getMaxBuildingLevel() { return 5; }

    public static List<ItemStorage> getPlantablesForBuildingLevel(int level) {
        List<ItemStorage> result = new ArrayList<>();
        for (int i = 0; i < Math.min(level, FLOWERS.length); i++) for (String id : FLOWERS[i]) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
            if (item != Items.AIR) result.add(new ItemStorage(new ItemStack(item)));
        }
        return result;
    }
}
