/*
 * Checks founding cargo twice over. Directly, FoundingCargo.prepare checks a bill against an
 * allowance, a Home reserve and a non-empty rule, and the withdrawal it returns changes the Home
 * inventory only when committed, handing each record it saves to the given consumer. Inside a
 * running host, Refund approves a founding and cancels it twice to show its cargo goes back to
 * Home once. The helper refusal returns the message of a rejected prepare, and count totals one
 * item over all slots.
 */
package dev.valralin.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class FoundingCargoTest {
    /**
     * Bills and budgets are maps keyed by these, so ItemKey equality decides which allowance entry
     * a bill line is matched against.
     */
    private static final RemoteModels.ItemKey BREAD = new RemoteModels.ItemKey(new ItemStack(Items.BREAD)),
        STONE = new RemoteModels.ItemKey(new ItemStack(Items.STONE));
    /**
     * Every prepare in this test, the stale one included, uses this one operation id and this one
     * source.
     */
    private final UUID operation = FoundingCargo.operationFor(UUID.randomUUID()), source = UUID.randomUUID();

    @Test void withdrawsTheBillWithinAllowanceAndHomeReserveOnceFromAnUnchangedInventory() {
        ItemStackHandler home = new ItemStackHandler(4);
        home.setStackInSlot(0, new ItemStack(Items.BREAD, 10));
        home.setStackInSlot(1, new ItemStack(Items.STONE, 5));
        // The allowance is 10 bread and 5 stone, and the second map keeps 2 bread at Home. With 10
        // bread in stock, at most 8 may leave.
        var budget = new RemoteModels.Budget(Map.of(BREAD, 10, STONE, 5), Map.of(BREAD, 2));
        // A bill of 9 bread against an allowance of only 8 is refused on the allowance, even
        // though Home holds 10.
        assertEquals("Founding bill exceeds allowance", refusal(home, new RemoteModels.Budget(Map.of(BREAD, 8), Map.of()), Map.of(BREAD, 9)));
        // 9 bread fits the allowance of 10, but 10 − 9 leaves 1, which is below the 2 held in
        // reserve.
        assertEquals("Founding bill would spend Home reserves", refusal(home, budget, Map.of(BREAD, 9)));
        // An empty bill is refused instead of being prepared as a no-op.
        assertEquals("Empty founding bill", refusal(home, budget, Map.of()));

        // 10 − 8 leaves exactly the 2 bread in reserve, and all 5 stone may go because stone has
        // no reserve entry.
        var withdrawal = FoundingCargo.prepare(operation, source, home, budget, Map.of(BREAD, 8, STONE, 5));
        assertEquals(List.of(10, 5), List.of(count(home, Items.BREAD), count(home, Items.STONE))); // a dry run until committed
        List<CompoundTag> written = new ArrayList<>();
        // The consumer collects every record commit saves, and the runnable passed here does
        // nothing.
        var cargo = withdrawal.commit(RegistryAccess.BUILTIN, written::add, () -> {});
        assertEquals(List.of(2, 0), List.of(count(home, Items.BREAD), count(home, Items.STONE)));
        // A successful commit saves two records: first the pending marker, then the finished
        // cargo.
        assertEquals(2, written.size());
        // The first record marks the custody pending: read back alone, it asks for recovery instead of replaying.
        var interrupted = assertThrows(IllegalStateException.class, () -> FoundingCargo.load(written.get(0), RegistryAccess.BUILTIN));
        assertEquals("Interrupted founding custody requires recovery; no automatic replay", interrupted.getMessage());
        // The second record loads back to the very cargo that commit returned.
        assertEquals(cargo, FoundingCargo.load(written.get(1), RegistryAccess.BUILTIN));
        // A withdrawal commits once only; a second commit throws instead of taking the items
        // again.
        assertThrows(IllegalStateException.class, () -> withdrawal.commit(RegistryAccess.BUILTIN, written::add, () -> {}));

        // The Home inventory changed between review and withdrawal: nothing is taken, the custody stays pending.
        var stale = FoundingCargo.prepare(operation, source, home, new RemoteModels.Budget(Map.of(BREAD, 1), Map.of()), Map.of(BREAD, 1));
        home.extractItem(0, 1, false);
        written.clear();
        assertThrows(IllegalStateException.class, () -> stale.commit(RegistryAccess.BUILTIN, written::add, () -> {}));
        assertEquals(1, count(home, Items.BREAD));
        // The failed commit saves exactly one record, and it has a "pending" key, so the custody
        // stays marked for recovery and is not dropped.
        assertTrue(written.size() == 1 && written.get(0).contains("pending"), written.toString());
    }

    /**
     * prepare must throw IllegalArgumentException, and its message is returned so each refusal can
     * be compared as text.
     */
    private String refusal(ItemStackHandler home, RemoteModels.Budget budget, Map<RemoteModels.ItemKey, Integer> bill) {
        return assertThrows(IllegalArgumentException.class, () -> FoundingCargo.prepare(operation, source, home, budget, bill)).getMessage();
    }

    /**
     * Adds up every slot holding the item, so a stock split over several slots is counted in full.
     */
    private static int count(IItemHandler inventory, Item item) {
        int n = 0;
        for (int s = 0; s < inventory.getSlots(); s++) if (inventory.getStackInSlot(s).is(item)) n += inventory.getStackInSlot(s).getCount();
        return n;
    }

    @Test void aFoundingCancelledBeforeItsFoundersLeaveRefundsItsCargoToHomeOnce() {
        // The host lines teleport to the site at 480 64 0 so its chunks load, then move to 0 64 4.
        String out = ExampleHost.call(List.of("tp 480 64 0", "tp 0 64 4"), Refund.class.getName());
        // After approval Home is empty ({}) and colony 1 owns the claim. The first cancel restores
        // the cargo, records the refund, sets CANCELLED and clears the claim. After the second
        // cancel Home still equals the cargo, so nothing was added twice.
        assertTrue(out.endsWith("approved: Home holds {}, claim 1; Founding cancelled: Home holds the cargo true, refunded true, "
            + "CANCELLED, claim 0; Founding cancelled: Home holds the cargo true\n"), out);
    }

    /** Inside the host: approves a founding, then cancels it twice as its owner. */
    public static final class Refund implements Callable<String> {
        @Override public String call() {
            var level = Foundings.level();
            var site = Foundings.approve();
            var data = RemoteDevelopmentData.get(level);
            // The cargo record saved at approval is loaded so the restored stock can be compared
            // with its items.
            var cargo = FoundingCargo.load(data.foundingCargo(site.id()).orElseThrow(), level.registryAccess());
            var home = IColonyManager.getInstance().getColonyByDimension(1, level.dimension()).getServerBuildingManager()
                .getBuilding(Foundings.HOME).getTileEntity().getInventory();
            String out = "approved: Home holds " + stock(home) + ", claim " + claim(site);
            // Each cancel passes the revision read fresh from the data just before the call.
            var cancelled = RemoteFoundingService.cancel(Foundings.player(), site.id(), data.find(site.id()).orElseThrow().revision());
            out += "; " + cancelled.stage() + ": Home holds the cargo " + stock(home).equals(cargo.items()) + ", refunded "
                + data.foundingRefunded(site.id()) + ", " + data.find(site.id()).orElseThrow().phase() + ", claim " + claim(site);
            var again = RemoteFoundingService.cancel(Foundings.player(), site.id(), data.find(site.id()).orElseThrow().revision());
            return out + "; " + again.stage() + ": Home holds the cargo " + stock(home).equals(cargo.items());
        }

        /**
         * Skips empty slots and merges stacks with the same key by summing them, giving a map in
         * the same shape as the cargo's items.
         */
        private static Map<RemoteModels.ItemKey, Integer> stock(IItemHandler inventory) {
            Map<RemoteModels.ItemKey, Integer> out = new HashMap<>();
            for (int s = 0; s < inventory.getSlots(); s++)
                if (!inventory.getStackInSlot(s).isEmpty()) out.merge(new RemoteModels.ItemKey(inventory.getStackInSlot(s)), inventory.getStackInSlot(s).getCount(), Integer::sum);
            return out;
        }

        /**
         * The claim of the chunk holding the site centre, where no claim data reads as 0.
         */
        private static int claim(RemoteModels.Development site) {
            var claim = IColonyManager.getInstance().getClaimData(Foundings.level().dimension(), new ChunkPos(site.draft().request().center()));
            return claim == null ? 0 : claim.getOwningColony();
        }
    }
}
