/*
 * Shows that a home-colony courier and warehouse ignore outpost work, using MineColonies' own task
 * selection and stock counting. The builder hut at 40 64 40 is first made an outpost through
 * OutpostMenuPlanner review and activate. Pickups from the outpost hut and then the home hut land
 * in the warehouse queue in that order. After the courier picks its task, the job's task queue and
 * the warehouse queue are compared. Then the warehouse's private stock count is read by reflection
 * for the same log request from each hut. The 16 logs given to the warehouse at 8 64 0 count for
 * home but not for the outpost.
 */
package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.colony.requestsystem.resolvers.WarehouseRequestResolver;

import dev.valralin.menu.OutpostMenuPlanner;

import host.ExampleHost;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class NativeCourierGuardTest {
    @Test void aHomeCourierSkipsOutpostWorkAndTheWarehouseCountsNothingAcrossTheBoundary() {
        String out = ExampleHost.call(List.of("place deliveryman 12 64 0", "assign 12 64 0 1", "place builder 40 64 40",
            "give 8 64 0 minecraft:oak_log 16"), Districts.class.getName());
        assertTrue(out.endsWith("courier takes [home pickup], warehouse keeps [outpost pickup]; stock for home 16, for outpost 0; "
            + "a citizen who is no courier may walk anywhere true\n"), out);
    }

    /** Inside the host: an outpost made as the Supplies window makes it, then MineColonies' own courier and warehouse calls. */
    public static final class Districts implements Callable<String> {
        @Override public String call() throws Exception {
            var level = Minecraft.getInstance().getSingleplayerServer().overworld();
            var player = level.getServer().getPlayerList().getPlayers().getFirst();
            var colony = IColonyManager.getInstance().getColonyByDimension(1, level.dimension());
            var huts = colony.getServerBuildingManager();
            BlockPos outpostHut = new BlockPos(40, 64, 40), homeHut = new BlockPos(-8, 64, 0), store = new BlockPos(8, 64, 0);
            // review builds the plan for colony 1 named "Far Field" with the single outpost hut,
            // and activate applies that plan for the same player and colony.
            OutpostMenuPlanner.activate(player, 1, OutpostMenuPlanner.review(player, 1, "Far Field", Set.of(outpostHut)));

            // The outpost pickup is created first so that it sits at index 0 of the warehouse
            // queue, and the home pickup at index 1.
            huts.getBuilding(outpostHut).createPickupRequest(1, false);
            huts.getBuilding(homeHut).createPickupRequest(1, false);
            // The mutable list is the warehouse's live queue, so the later comparison sees
            // whatever the courier left in it.
            var queue = huts.getBuilding(store).getModule(BuildingModules.WAREHOUSE_REQUEST_QUEUE).getMutableRequestList();
            var outpostPickup = queue.get(0);
            var homePickup = queue.get(1);
            var job = (JobDeliveryman) colony.getCitizenManager().getCivilian(1).getJob();
            // Its return value is unused. Per the expected output, the home pickup moves from the
            // warehouse queue into the job's task queue.
            job.getCurrentTask();
            // A matching list prints a short label; otherwise the actual list is printed, so a
            // failure message shows the real contents.
            String out = "courier takes [" + (job.getTaskQueue().equals(List.of(homePickup)) ? "home pickup" : job.getTaskQueue())
                + "], warehouse keeps [" + (queue.equals(List.of(outpostPickup)) ? "outpost pickup" : queue) + "]";

            // The resolver is located at the warehouse position in this dimension; the second
            // constructor argument is null.
            var resolver = new WarehouseRequestResolver(new ILocation.Static(store, level.dimension()), null);
            // getWarehouseInternalCount is not public, so it is looked up by name and parameter
            // types and made accessible before it is invoked.
            var count = WarehouseRequestResolver.class.getDeclaredMethod("getWarehouseInternalCount", BuildingWareHouse.class, IRequest.class);
            count.setAccessible(true);
            var logs = new StackList(List.of(new ItemStack(Items.OAK_LOG)), "Logs", 4);
            // The == comparison works because the loop iterates the very BlockPos objects declared
            // above.
            for (var requester : List.of(homeHut, outpostHut)) {
                var request = colony.getRequestManager().getRequestForToken(huts.getBuilding(requester).createRequest(null, logs, false));
                out += (requester == homeHut ? "; stock for home " : ", for outpost ") + count.invoke(resolver, huts.getBuilding(store), request);
            }
            // Civilian 2 is not the assigned courier, so its destination check at the outpost is
            // expected to be allowed.
            var walker = colony.getCitizenManager().getCivilian(2).getEntity().orElseThrow();
            return out + "; a citizen who is no courier may walk anywhere " + NativeCourierGuard.checkDestination(walker, outpostHut).allowed();
        }
    }
}
