package dev.valralin.remote;

import com.minecolonies.core.colony.ColonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** Inside a host (after "tp 408 64 8" loaded the site): founds a settlement of colony 1 through the mod's own founding flow. */
final class Settlements {
    static final BlockPos CENTER = new BlockPos(408, 64, 8), HOME_WAREHOUSE = new BlockPos(8, 64, 0);

    private Settlements() {}

    /** Reviews and approves a founding by citizens 1-4 paid from the Home warehouse, then plays the game until they arrive. */
    static RemoteModels.Development found(ServerLevel level, ServerPlayer player) {
        int x = CENTER.getX() & ~15, z = CENTER.getZ() & ~15;
        BoundingBox area = new BoundingBox(x - 48, level.getMinBuildHeight(), z - 48, x + 63, level.getMaxBuildHeight() - 1, z + 63);
        var probe = RemoteSitePlanner.review(player, request(area, Map.of()));
        var unpriced = new RemoteModels.Development(probe.id(), player.getUUID(), probe, RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L);
        Map<RemoteModels.ItemKey, Integer> bill = new HashMap<>(FoundingPlacement.bill(level, unpriced));
        FoundingConstructionSupplies.bill(level, unpriced).forEach((k, v) -> bill.merge(k, v, Math::addExact));
        FoundingSupplies.bill(probe.request()).forEach((k, v) -> bill.merge(k, v, Math::addExact));
        var draft = RemoteSitePlanner.review(player, request(area, bill));
        var stock = ColonyManager.INSTANCE.getColonyByDimension(1, level.dimension()).getServerBuildingManager()
            .getBuilding(HOME_WAREHOUSE).getTileEntity().getInventory();
        bill.forEach((item, n) -> ItemHandlerHelper.insertItem(stock, item.stack().copyWithCount(n), false));
        var data = RemoteDevelopmentData.get(level);
        data.create(new RemoteModels.Development(draft.id(), player.getUUID(), draft, RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L));
        var approved = RemoteFoundingService.approve(player, draft.id(), 0L);
        if (!approved.blockers().isEmpty()) throw new IllegalStateException("Founding refused: " + approved);
        for (int t = 0; t < 4000 && data.starterDelivery(draft.id()).isEmpty(); t++) tick(level);
        if (data.starterDelivery(draft.id()).isEmpty()) throw new IllegalStateException("Founding stuck in " + data.find(draft.id()).orElseThrow().phase());
        return data.find(draft.id()).orElseThrow();
    }

    private static RemoteModels.SiteRequest request(BoundingBox area, Map<RemoteModels.ItemKey, Integer> budget) {
        return new RemoteModels.SiteRequest(1, "Pinewood", CENTER, area, HOME_WAREHOUSE, List.of(1, 2, 3, 4), 1, 1,
            new RemoteModels.Budget(budget, Map.of()));
    }

    /** One game tick as the host plays it: the server, the level tick event the mod listens to, the colonies. */
    static void tick(ServerLevel level) {
        level.getServer().tickServer();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        ColonyManager.INSTANCE.tick(level);
    }

    static BlockPos anchor(ServerLevel level, RemoteModels.Development site, String role) {
        return RemoteDevelopmentData.get(level).buildings(site.id()).stream().filter(p -> p.role().equals(role)).findFirst().orElseThrow().anchor();
    }
}
