/*
 * Tests SupplyNetwork on its own, with no world: three depots for one owner, routes from home
 * carrying oak logs, and ticks of 100 with all three depots passed in. Each route is given a
 * target, a reserve and a batch size. A dispatched batch leaves on one tick and arrives on the
 * next. The last batch is trimmed to what the target still wants. The highest reserve among routes
 * sharing a source holds back stock, a paused route waits, and cancelled cargo returns home.
 */
package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SupplyNetworkTest {
    private final UUID owner = UUID.randomUUID();
    private final SupplyNetwork network = new SupplyNetwork();
    /**
     * Field initializers run in order, so network already exists when the three depots are added.
     */
    private final UUID home = network.addDepot(owner, 1), camp = network.addDepot(owner, 1), farm = network.addDepot(owner, 1);
    private final Set<UUID> all = Set.of(home, camp, farm);

    private UUID route(UUID to, int target, int reserve, int batch) {
        return network.addRoute(owner, home, to, new ItemStack(Items.OAK_LOG), target, reserve, batch, 100);
    }

    @Test void shipsBatchesAfterTravelUntilTarget() {
        network.deposit(owner, home, new ItemStack(Items.OAK_LOG, 64));
        // Target 20, reserve 8, batch 16, with 64 logs at home.
        UUID id = route(camp, 20, 8, 16);
        network.tick(100, all);
        assertEquals(16, network.route(id).cargo().getCount());
        assertEquals(48, network.stock(home, new ItemStack(Items.OAK_LOG)));
        network.tick(100, all); // arrives, nothing more leaves in the same tick
        assertEquals(16, network.stock(camp, new ItemStack(Items.OAK_LOG)));
        // The camp holds 16 of its target of 20, so this batch is 20 − 16 = 4 although the batch
        // size is 16.
        network.tick(100, all);
        assertEquals(4, network.route(id).cargo().getCount()); // only what the target still wants
        // One tick brings the 4 logs in, and the next finds the target of 20 met.
        network.tick(100, all); network.tick(100, all);
        assertEquals(20, network.stock(camp, new ItemStack(Items.OAK_LOG)));
        assertEquals(SupplyNetwork.Reason.TARGET_MET, network.route(id).reason());
        assertEquals(20, network.route(id).delivered());
    }

    @Test void theHighestReserveOfRoutesSharingASourceHolds() {
        network.deposit(owner, home, new ItemStack(Items.OAK_LOG, 20));
        route(camp, 64, 0, 64);
        // Home holds 20 logs, and this route reserves 18 while the other reserves 0. Only 2 logs
        // leave, so the reserve of 18 applies to both routes.
        UUID strict = route(farm, 64, 18, 64);
        network.tick(100, all);
        assertEquals(18, network.stock(home, new ItemStack(Items.OAK_LOG)));
        network.tick(100, all);
        assertEquals(SupplyNetwork.Reason.SOURCE_RESERVE, network.route(strict).reason());
    }

    @Test void pausedRoutesWaitAndCancelledCargoReturns() {
        network.deposit(owner, home, new ItemStack(Items.OAK_LOG, 32));
        // Batch 10 with 32 at home, so the dispatch after resuming takes 10 logs.
        UUID id = route(camp, 32, 0, 10);
        network.pause(owner, id, true);
        network.tick(100, all);
        assertEquals(SupplyNetwork.Reason.PAUSED, network.route(id).reason());
        assertEquals(32, network.stock(home, new ItemStack(Items.OAK_LOG)));
        network.pause(owner, id, false);
        network.tick(100, all);
        // Cancelling right after that dispatch puts the route into RETURNING with the 10 logs in
        // transit.
        network.cancel(owner, id);
        assertEquals(SupplyNetwork.Reason.RETURNING, network.route(id).reason());
        // Two ticks bring the cargo back, so home is at 32 again, the camp got nothing and the
        // route ends DISABLED.
        network.tick(100, all); network.tick(100, all);
        assertEquals(32, network.stock(home, new ItemStack(Items.OAK_LOG)));
        assertEquals(0, network.stock(camp, new ItemStack(Items.OAK_LOG)));
        assertEquals(SupplyNetwork.Reason.DISABLED, network.route(id).reason());
    }

    @Test void refusesRoutesAcrossOwnersOrBadPolicy() {
        UUID stranger = network.addDepot(UUID.randomUUID(), 1);
        // A route to another owner's depot is refused as a security error, not as a bad argument.
        assertThrows(SecurityException.class, () -> route(stranger, 8, 0, 8));
        // A batch of 65 is refused, while 64 is accepted in the reserve test.
        assertThrows(IllegalArgumentException.class, () -> route(camp, 8, 0, 65));
        // Here the source and target are both home, and the last argument is 200 rather than 100.
        assertThrows(IllegalArgumentException.class, () -> network.addRoute(owner, home, home, new ItemStack(Items.OAK_LOG), 8, 0, 8, 200));
    }
}
