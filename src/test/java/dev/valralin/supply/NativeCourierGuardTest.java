package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.colony.requestsystem.resolvers.WarehouseRequestResolver;

import dev.valralin.menu.OutpostMenuPlanner;

import host.ExampleHost;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class NativeCourierGuardTest {
    @Test void aHomeCourierSkipsOutpostWorkAndTheWarehouseCountsNothingAcrossTheBoundary() {
        String out = ExampleHost.call(List.of("place deliveryman 12 64 0", "assign 12 64 0 1", "place builder 40 64 40",
            "give 8 64 0 minecraft:oak_log 16"), Districts.class.getName());
        assertTrue(out.endsWith("courier takes [home pickup]; warehouse keeps [outpost pickup]; counts home 16, outpost 0\n"), out);
    }

    /** Inside the host: an outpost made as the Supplies window does, then MineColonies' own courier and warehouse calls. */
    public static final class Districts implements Callable<String> {
        @Override public String call() throws Exception {
            ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
            ServerPlayer player = level.getServer().getPlayerList().getPlayers().getFirst();
            IColony colony = IColonyManager.getInstance().getColonyByDimension(1, level.dimension());
            BlockPos outpostHut = new BlockPos(40, 64, 40), homeHut = new BlockPos(-8, 64, 0), store = new BlockPos(8, 64, 0);
            OutpostMenuPlanner.activate(player, 1, OutpostMenuPlanner.review(player, 1, "Far Field", Set.of(outpostHut)));

            var buildings = colony.getServerBuildingManager();
            buildings.getBuilding(outpostHut).createPickupRequest(1, false);
            buildings.getBuilding(homeHut).createPickupRequest(1, false);
            var queue = buildings.getBuilding(store).getModule(BuildingModules.WAREHOUSE_REQUEST_QUEUE).getMutableRequestList();
            var outpostPickup = queue.get(0);
            var homePickup = queue.get(1);
            JobDeliveryman job = (JobDeliveryman) colony.getCitizenManager().getCivilian(1).getJob();
            job.getCurrentTask();
            String taken = job.getTaskQueue().equals(List.of(homePickup)) ? "home pickup" : String.valueOf(job.getTaskQueue());
            String kept = queue.equals(List.of(outpostPickup)) ? "outpost pickup" : String.valueOf(queue);

            var resolver = new WarehouseRequestResolver(new ILocation.Static(store, level.dimension()), null);
            Method count = WarehouseRequestResolver.class.getDeclaredMethod("getWarehouseInternalCount", BuildingWareHouse.class,
                com.minecolonies.api.colony.requestsystem.request.IRequest.class);
            count.setAccessible(true);
            var logs = new StackList(List.of(new ItemStack(Items.OAK_LOG)), "Logs", 4);
            var manager = colony.getRequestManager();
            Object home = count.invoke(resolver, buildings.getBuilding(store),
                manager.getRequestForToken(buildings.getBuilding(homeHut).createRequest(null, logs, false)));
            Object outpost = count.invoke(resolver, buildings.getBuilding(store),
                manager.getRequestForToken(buildings.getBuilding(outpostHut).createRequest(null, logs, false)));
            return "courier takes [" + taken + "]; warehouse keeps [" + kept + "]; counts home " + home + ", outpost " + outpost;
        }
    }
}
