package dev.valralin.remote;

import com.minecolonies.core.colony.ColonyManager;

import dev.valralin.menu.RemoteMenuService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Inside a host whose lines visited the site ("tp 480 64 0"): foundings of colony 1 paid from its Home warehouse.
 * The tests found with five selected citizens (warehouse first, Mayor appointed, no terrain plan to save on each
 * checkpoint); the four-settler founding of the window is played by WindowRemoteFoundingTest.
 */
public final class Foundings {
    /**
     * HOME is where the Home warehouse of colony 1 stands; bills are paid from its inventory.
     */
    public static final BlockPos CENTER = new BlockPos(480, 64, 0), HOME = new BlockPos(8, 64, 0);

    private Foundings() {}

    public static ServerLevel level() { return Minecraft.getInstance().getSingleplayerServer().overworld(); }
    /**
     * The singleplayer host has one player, who owns colony 1.
     */
    public static ServerPlayer player() { return level().getServer().getPlayerList().getPlayers().getFirst(); }

    /** The request of the founding window for this centre (four free settlers): the 7x7 chunks around it, level cap 1. */
    public static RemoteModels.SiteRequest request(BlockPos center, Map<RemoteModels.ItemKey, Integer> allowances) {
        return new RemoteModels.SiteRequest(1, "Pinewood", center, area(center), HOME, List.of(), 0, 1,
            new RemoteModels.Budget(allowances, Map.of()), FoundingRoster.Policy.FREE_FOUR_V1);
    }

    /** The same site founded by citizens 1-5, citizen 1 its Mayor. */
    public static RemoteModels.SiteRequest selected(Map<RemoteModels.ItemKey, Integer> allowances) {
        return new RemoteModels.SiteRequest(1, "Pinewood", CENTER, area(CENTER), HOME, List.of(1, 2, 3, 4, 5), 1, 1,
            new RemoteModels.Budget(allowances, Map.of()));
    }

    private static BoundingBox area(BlockPos center) {
        // Clearing the low 4 bits rounds down to the chunk corner, for example 470 to 464. The
        // area runs 3 chunks either side, 112 blocks wide, over the full build height.
        int x = center.getX() & ~15, z = center.getZ() & ~15;
        return new BoundingBox(x - 48, level().getMinBuildHeight(), z - 48, x + 63, level().getMaxBuildHeight() - 1, z + 63);
    }

    /** The whole founding bill of a reviewed site, as the review step adds it up. */
    public static Map<RemoteModels.ItemKey, Integer> bill(RemoteModels.SiteDraft draft) {
        ServerLevel level = level();
        var temporary = new RemoteModels.Development(draft.id(), player().getUUID(), draft, RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L);
        // The bill is copied so the later parts can be merged in. addExact throws on int overflow
        // instead of wrapping a count.
        Map<RemoteModels.ItemKey, Integer> bill = new HashMap<>(FoundingPlacement.bill(level, temporary));
        FoundingConstructionSupplies.bill(level, temporary).forEach((k, v) -> bill.merge(k, v, Math::addExact));
        FoundingSupplies.bill(draft.request()).forEach((k, v) -> bill.merge(k, v, Math::addExact));
        PreparedFounding.bill(draft).forEach((k, v) -> bill.merge(k, v, Math::addExact));
        return bill;
    }

    /** A fifth citizen joins; the site founded by citizens 1-5 is reviewed, its bill stocked at Home and allowed, and approved. */
    public static RemoteModels.Development approve() {
        ServerLevel level = level();
        var colony = ColonyManager.INSTANCE.getColonyByDimension(1, level.dimension());
        // A citizen is added only when number 5 is missing, so later calls in the same host add
        // none.
        if (colony.getCitizenManager().getCivilian(5) == null) colony.getCitizenManager().createAndRegisterCivilianData();
        tick(level);
        // The first review, with no allowances, only prices the bill; the second allows exactly
        // that bill.
        var bill = bill(RemoteSitePlanner.review(player(), selected(Map.of())));
        var stock = colony.getServerBuildingManager().getBuilding(HOME).getTileEntity().getInventory();
        bill.forEach((item, n) -> ItemHandlerHelper.insertItem(stock, item.stack().copyWithCount(n), false));
        var draft = RemoteSitePlanner.review(player(), selected(bill));
        var approved = RemoteMenuService.approve(player(), 1, draft, RemoteModels.Mode.APPROVAL);
        // Blockers fail the calling test here rather than later, with an unrelated message.
        if (!approved.blockers().isEmpty()) throw new IllegalStateException("Founding refused: " + approved);
        return RemoteDevelopmentData.get(level).find(draft.id()).orElseThrow();
    }

    /** The founding approved as above, played until its settlers have arrived and taken the starter delivery. */
    public static RemoteModels.Development found() {
        var site = approve();
        var data = RemoteDevelopmentData.get(level());
        // Capped at 4000 ticks so a stuck founding fails with its phase instead of hanging.
        for (int t = 0; t < 4000 && data.starterDelivery(site.id()).isEmpty(); t++) tick(level());
        if (data.starterDelivery(site.id()).isEmpty()) throw new IllegalStateException("Founding stuck in " + data.find(site.id()).orElseThrow().phase());
        return data.find(site.id()).orElseThrow();
    }

    /** Where the site's building of this role stands. */
    public static BlockPos anchor(RemoteModels.Development site, String role) {
        // Takes the first building of the role and throws if the site has none.
        return RemoteDevelopmentData.get(level()).buildings(site.id()).stream().filter(p -> p.role().equals(role)).findFirst().orElseThrow().anchor();
    }

    /** One game tick as the host plays it: the server, the level tick event the mod listens to, the colonies. */
    public static void tick(ServerLevel level) {
        // The order is server, then the mod's level tick event, then the colonies.
        level.getServer().tickServer();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        ColonyManager.INSTANCE.tick(level);
    }
}
