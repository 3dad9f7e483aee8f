package dev.valralin.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;

import host.ExampleHost;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.junit.jupiter.api.Test;

class ScratchFoundingTest {
    @Test void scratch() {
        String out = ExampleHost.call(List.of("tp 408 64 8"), Flow.class.getName());
        System.out.println("=====\n" + out);
    }

    public static final class Flow implements Callable<String> {
        @Override public String call() throws Exception {
            StringBuilder log = new StringBuilder();
            ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
            ServerPlayer player = level.getServer().getPlayerList().getPlayers().getFirst();
            var colony = IColonyManager.getInstance().getColonyByDimension(1, level.dimension());
            BlockPos center = new BlockPos(408, 64, 8), home = new BlockPos(8, 64, 0);
            int x = (center.getX() >> 4) << 4, z = (center.getZ() >> 4) << 4;
            BoundingBox area = new BoundingBox(x - 48, level.getMinBuildHeight(), z - 48, x + 63, level.getMaxBuildHeight() - 1, z + 63);
            var probe = RemoteSitePlanner.review(player, new RemoteModels.SiteRequest(1, "Pine", center, area, home, List.of(1, 2, 3, 4), 1, 1,
                new RemoteModels.Budget(java.util.Map.of(), java.util.Map.of())));
            log.append("probe blockers ").append(probe.blockers()).append('\n');
            var temp = new RemoteModels.Development(probe.id(), player.getUUID(), probe, RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L);
            var bill = new HashMap<>(FoundingPlacement.bill(level, temp));
            FoundingConstructionSupplies.bill(level, temp).forEach((k, v) -> bill.merge(k, v, Math::addExact));
            FoundingSupplies.bill(probe.request()).forEach((k, v) -> bill.merge(k, v, Math::addExact));
            PreparedFounding.bill(probe).forEach((k, v) -> bill.merge(k, v, Math::addExact));
            log.append("bill ").append(bill.entrySet().stream().map(e -> e.getKey().stack().getItem() + "x" + e.getValue()).toList()).append('\n');
            var draft = RemoteSitePlanner.review(player, new RemoteModels.SiteRequest(1, "Pine", center, area, home, List.of(1, 2, 3, 4), 1, 1,
                new RemoteModels.Budget(bill, java.util.Map.of())));
            var inv = colony.getServerBuildingManager().getBuilding(home).getTileEntity().getInventory();
            bill.forEach((k, n) -> ItemHandlerHelper.insertItem(inv, k.stack().copyWithCount(n), false));
            var data = RemoteDevelopmentData.get(level);
            data.create(new RemoteModels.Development(draft.id(), player.getUUID(), draft, RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L));
            log.append("approve ").append(RemoteFoundingService.approve(player, draft.id(), 0L)).append('\n');
            for (int i = 0; i < 60; i++) {
                for (int t = 0; t < 20; t++) level.getServer().tickServer();
                RemoteActivityService.tick(level);
                FoundingTravel.reconcile(level, draft.id());
                var step = RemoteFoundingService.advance(level, draft.id());
                log.append(i).append(' ').append(data.find(draft.id()).orElseThrow().phase()).append(' ').append(step).append(' ')
                    .append(data.journey(draft.id()).map(FoundingTravel.Journey::state)).append('\n');
            }
            return log.toString();
        }
    }
}
