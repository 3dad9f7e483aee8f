/*
 * Drives MineColonies' sick and eat tasks for two settlers of a newly founded site to show they
 * take cure and food from the site's builder building. The founding is run to its starter
 * delivery, then both settlers' inventories are emptied and the store is stocked. Each task's
 * search method is called, the world is ticked once, and the method is called again; the states
 * and item counts returned make up the expected string.
 */
package dev.valralin.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.datalistener.DiseasesListener;
import com.minecolonies.core.entity.ai.minimal.EntityAIEatTask;
import com.minecolonies.core.entity.ai.minimal.EntityAISickTask;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import host.ExampleHost;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.junit.jupiter.api.Test;

class RemoteCareTest {
    @Test void sickAndHungrySettlersTakeMedicineAndFoodFromTheSettlementsStores() {
        // Visiting the site loads its chunks before Care runs.
        String out = ExampleHost.call(List.of("tp 480 64 0"), Care.class.getName());
        // One carrot and one potato go from the store's 3 each to the sick settler, and one bread
        // goes from 4 to the hungry one.
        assertTrue(out.endsWith("sick: SEARCH_HOSPITAL, APPLY_CURE, holds 1 carrot 1 potato, store 2 carrot 2 potato; "
            + "hungry: SEARCH_RESTAURANT, EAT, holds 1 bread, store 3 bread\n"), out);
    }

    /** Inside the host: MineColonies' sick and eat tasks of two settlers, as its citizen AI calls them. */
    public static final class Care implements Callable<String> {
        @Override public String call() {
            var level = Foundings.level();
            var site = Foundings.found();
            var colony = IColonyManager.getInstance().getColonyByDimension(1, level.dimension());
            // The site's builder building, found through its role's anchor, serves as the store.
            IItemHandler store = colony.getServerBuildingManager().getBuilding(Foundings.anchor(site, "builder")).getTileEntity().getInventory();
            var sick = colony.getCitizenManager().getCivilian(3);
            var hungry = colony.getCitizenManager().getCivilian(4);
            // Takes up to 64 from every slot of both settlers, so anything they hold afterwards
            // came from the store.
            for (var citizen : List.of(sick, hungry)) for (int s = 0; s < citizen.getInventory().getSlots(); s++) citizen.getInventory().extractItem(s, 64, false);
            for (var item : List.of(Items.CARROT, Items.POTATO)) ItemHandlerHelper.insertItem(store, new ItemStack(item, 3), false);
            ItemHandlerHelper.insertItem(store, new ItemStack(Items.BREAD, 4), false);
            // The expected counts hold only if the first disease the listener yields is cured with
            // carrot and potato.
            sick.getCitizenDiseaseHandler().setDisease(DiseasesListener.getDiseases().iterator().next()); // influenza: carrot and potato

            var sickTask = new EntityAISickTask((EntityCitizen) sick.getEntity().orElseThrow());
            // searchHospital returns the task's next state, searching first and applying the cure
            // on the call after the tick.
            String out = "sick: " + sickTask.searchHospital();
            Foundings.tick(level); // the settler walks to the store
            out += ", " + sickTask.searchHospital() + ", holds " + count(sick.getInventory(), Items.CARROT, Items.POTATO)
                + ", store " + count(store, Items.CARROT, Items.POTATO);
            var eatTask = new EntityAIEatTask((EntityCitizen) hungry.getEntity().orElseThrow());
            out += "; hungry: " + eatTask.searchRestaurant();
            Foundings.tick(level);
            return out + ", " + eatTask.searchRestaurant() + ", holds " + count(hungry.getInventory(), Items.BREAD) + ", store " + count(store, Items.BREAD);
        }

        /**
         * Writes "count name" for each item, counting over all slots, joined by spaces and without
         * the "minecraft:" prefix, e.g. "1 carrot 1 potato".
         */
        private static String count(IItemHandler inventory, Item... items) {
            StringBuilder out = new StringBuilder();
            for (Item item : items) {
                int n = 0;
                for (int s = 0; s < inventory.getSlots(); s++) if (inventory.getStackInSlot(s).is(item)) n += inventory.getStackInSlot(s).getCount();
                out.append(out.isEmpty() ? "" : " ").append(n).append(' ').append(item.toString().replace("minecraft:", ""));
            }
            return out.toString();
        }
    }
}
