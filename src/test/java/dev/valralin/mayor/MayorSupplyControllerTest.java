/*
 * Founds a warehouse-first settlement in the host and follows its first queued building. It waits
 * until the settlement's builder hut reports a needed resource and records how much of that item
 * the hut already holds. It then ticks until the matching construction entry is COMPLETE, watching
 * the hut's inventory as it goes. The expected string says the builder first needs 9 Stone and
 * holds none, that 9 arrive, and that the building completes with no needs left.
 */
package dev.valralin.mayor;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.ColonyManager;

import dev.valralin.remote.ConstructionJournal;
import dev.valralin.remote.Foundings;
import dev.valralin.remote.RemoteDevelopmentData;

import host.ExampleHost;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** MayorSupplyController.reconcile, as the Mayor's reviews run it while the settlement's builder works on a queued building. */
class MayorSupplyControllerTest {
    @Test void theBuilderLacksItsBlueprintsItemsUntilTheMayorHandsOverThePaidKitThenTheBuildingCompletes() {
        String out = ExampleHost.call(List.of("tp 480 64 0", "tp 0 64 4"), Kit.class.getName());
        assertTrue(out.endsWith("queued: needs 9 Stone, hut holds 0; supplied 9 from the kit; complete true, needs left 0\n"), out);
    }

    /** Inside the host: a warehouse-first founding played until its first building is queued, then until that completes. */
    public static final class Kit implements Callable<String> {
        @Override public String call() {
            var level = Foundings.level();
            var site = Foundings.found();
            var data = RemoteDevelopmentData.get(level);
            var colony = ColonyManager.INSTANCE.getColonyByDimension(1, level.dimension());
            var builder = (BuildingBuilder) colony.getServerBuildingManager().getBuilding(Foundings.anchor(site, "builder"));
            // Ticks up to 3000 times, until the builder's needed-resources map is no longer empty.
            for (int t = 0; t < 3000 && builder.getNeededResources().isEmpty(); t++) Foundings.tick(level);
            // Takes the first needed resource; the expected text names a single item.
            var need = builder.getNeededResources().values().iterator().next();
            // Picks the first QUEUED construction entry, whose operation id is then used to follow
            // that same entry to COMPLETE.
            var entry = data.construction(site.id()).values().stream().filter(e -> e.state() == ConstructionJournal.State.QUEUED).findFirst().orElseThrow();
            String out = "queued: needs " + need.getAmount() + " " + need.getItemStack().getHoverName().getString() + ", hut holds " + held(builder, need.getItemStack());
            int supplied = 0;
            for (int t = 0; t < 3000 && data.construction(site.id()).get(entry.operation()).state() != ConstructionJournal.State.COMPLETE; t++) {
                Foundings.tick(level);
                // Keeps the highest count seen, because the count at the end can be lower once the
                // delivered items are used.
                supplied = Math.max(supplied, held(builder, need.getItemStack()));
            }
            return out + "; supplied " + supplied + " from the kit; complete " + (data.construction(site.id()).get(entry.operation()).state() == ConstructionJournal.State.COMPLETE)
                + ", needs left " + builder.getNeededResources().size();
        }

        /**
         * Sums the counts of every inventory slot holding the same item with the same data
         * components, so 9 Stone split over two slots still counts as 9.
         */
        private static int held(BuildingBuilder builder, net.minecraft.world.item.ItemStack item) {
            var inventory = builder.getTileEntity().getInventory();
            int n = 0;
            for (int i = 0; i < inventory.getSlots(); i++) if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(inventory.getStackInSlot(i), item)) n += inventory.getStackInSlot(i).getCount();
            return n;
        }
    }
}
