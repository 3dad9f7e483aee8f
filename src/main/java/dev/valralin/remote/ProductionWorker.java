/*
 * Checks that a MineColonies hut can produce for a ProductionProfile, then narrows the hut's item
 * list so only the wanted sapling or flower is allowed. module finds the worker module whose job
 * matches the profile and needs a built hut at the profile's minimum level. configure runs those
 * checks first, then edits the sapling list for a lumberjack or the flower list for a florist. Any
 * other hut returns false with no change.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.ItemListModule;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingFlorist;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingLumberjack;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class ProductionWorker {
    private ProductionWorker() { }

    public static WorkerBuildingModule module(IBuilding hut, ProductionProfile profile) {
        WorkerBuildingModule module = hut.getModulesByType(WorkerBuildingModule.class).stream()
                .filter(m -> m.getJobEntry().getKey().equals(profile.jobId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Wrong native producer hut"));
        if (!hut.isBuilt() || hut.getBuildingLevel() < profile.minimumLevel())
            throw new IllegalArgumentException("Producer needs native building level " + profile.minimumLevel());
        return module;
    }

    public static boolean configure(IBuilding hut, ProductionProfile profile) {
        // Called only for its checks; if it throws, no filter is changed.
        module(hut, profile);
        if (hut instanceof BuildingLumberjack) {
            ItemListModule filter = hut.getModule(BuildingModules.ITEMLIST_SAPLING);
            return select(filter, IColonyManager.getInstance().getCompatibilityManager().getCopyOfSaplings(),
                    BuiltInRegistries.ITEM.get(profile.starterItem()));
        }
        if (hut instanceof BuildingFlorist) {
            // The level-5 plantables list is used as the full set of flower candidates.
            return select(hut.getModule(BuildingModules.FLORIST_ITEMS), BuildingFlorist.getPlantablesForBuildingLevel(5),
                    BuiltInRegistries.ITEM.get(profile.target()));
        }
        return false;
    }

    /**
     * The list holds blocked items: every candidate except the wanted item is added, and the
     * wanted item is removed. The method throws before any edit if the wanted item is not a
     * candidate. It returns false when nothing had to change, for example when only the wanted
     * sapling was already unblocked.
     */
    private static boolean select(ItemListModule filter, Collection<ItemStorage> candidates, Item wanted) {
        if (candidates.stream().noneMatch(s -> s.getItem() == wanted))
            throw new IllegalArgumentException("Requested resource is not supported by this native producer");
        boolean changed = false;
        for (ItemStorage item : candidates) {
            boolean blocked = filter.isItemInList(item);
            boolean reject = item.getItem() != wanted;
            // Skips entries whose blocked state already matches what is needed.
            if (blocked == reject) continue;
            if (reject) filter.addItem(item); else filter.removeItem(item);
            changed = true;
        }
        return changed;
    }
}
