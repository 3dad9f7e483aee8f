package dev.valralin.mayor;

import static org.junit.jupiter.api.Assertions.*;

import dev.valralin.remote.RemoteModels.Budget;
import dev.valralin.remote.RemoteModels.ItemKey;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MayorReservationsTest {
    private static final ItemKey LOG = new ItemKey(new ItemStack(Items.OAK_LOG)), PLANK = new ItemKey(new ItemStack(Items.OAK_PLANKS));
    private static final BlockPos HOME = new BlockPos(8, 64, 0);
    private final UUID owner = UUID.randomUUID(), town = UUID.randomUUID(), village = UUID.randomUUID();
    private final MayorReservations ledger = new MayorReservations();
    /** 30 logs allowed, 10 of them kept at Home. */
    private final Budget budget = new Budget(Map.of(LOG, 30, PLANK, 5), Map.of(LOG, 10));

    /**
     * Home stock of planks is fixed at 64; only the log stock and the logs asked for vary.
     */
    private boolean reserve(UUID development, UUID operation, Map<ItemKey, Integer> spent, int stock, int logs) {
        return ledger.reserve(owner, development, HOME, operation, budget, spent, Map.of(LOG, stock, PLANK, 64), Map.of(LOG, logs));
    }

    @Test void theAllowanceCountsFoundingSpendAndEveryReservation() {
        assertFalse(reserve(town, UUID.randomUUID(), Map.of(LOG, 21), 100, 10)); // 21 spent + 10 > 30
        assertTrue(reserve(town, UUID.randomUUID(), Map.of(LOG, 20), 100, 10));
        assertFalse(reserve(town, UUID.randomUUID(), Map.of(LOG, 0), 100, 21)); // 10 already reserved + 21 > 30
        // 10 reserved + 20 = 30 exactly: reaching the allowance is allowed.
        assertTrue(reserve(town, UUID.randomUUID(), Map.of(), 100, 20));
        // An item with no allowance cannot be spent at all.
        assertFalse(ledger.reserve(owner, town, HOME, UUID.randomUUID(), budget, Map.of(), Map.of(new ItemKey(new ItemStack(Items.STICK)), 64),
            Map.of(new ItemKey(new ItemStack(Items.STICK)), 1)));
    }

    @Test void theHomeReserveAndStockPromisedElsewhereStayInTheWarehouse() {
        assertFalse(reserve(town, UUID.randomUUID(), Map.of(), 15, 6)); // 15 - 10 kept < 6
        UUID first = UUID.randomUUID();
        // 15 - 10 kept = 5, exactly the amount asked.
        assertTrue(reserve(town, first, Map.of(), 15, 5));
        // Another settlement of the same Home sees the 5 logs promised to the first as gone.
        assertFalse(reserve(village, UUID.randomUUID(), Map.of(), 15, 1));
        // 16 - 10 kept - 5 promised to town = 1.
        assertTrue(reserve(village, UUID.randomUUID(), Map.of(), 16, 1));
        // Asking again for the same operation does not reserve twice.
        assertTrue(reserve(town, first, Map.of(), 15, 5));
        // Only the two successful reservations are recorded; refusals and the repeat add nothing.
        assertEquals(2, ledger.entries().size());
        // The same operation asking a different amount throws, rather than returning false.
        assertThrows(IllegalArgumentException.class, () -> reserve(town, first, Map.of(), 15, 4));
        // A large Home warehouse is only stock to count, whatever it holds.
        assertTrue(reserve(village, UUID.randomUUID(), Map.of(), 2_000_000, 1));
    }

    @Test void aClosedReservationChargesOnlyWhatLeftAndHoldsNothing() {
        UUID op = UUID.randomUUID();
        assertTrue(reserve(town, op, Map.of(), 40, 20));
        ledger.recordDispatched(op, Map.of(LOG, 8));
        // A count below the one recorded (7 after 8) and more than reserved (21 of 20) are both
        // refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.recordDispatched(op, Map.of(LOG, 7)));
        assertThrows(IllegalArgumentException.class, () -> ledger.recordDispatched(op, Map.of(LOG, 21)));
        // 20 charged + 11 = 31 > 30, so the allowance refuses it; stock alone (40 - 10 - 12 = 18)
        // would suffice.
        assertFalse(reserve(town, UUID.randomUUID(), Map.of(), 40, 11)); // open: 20 charged, 12 still held
        ledger.close(op);
        // A closed reservation takes no further dispatch.
        assertThrows(IllegalArgumentException.class, () -> ledger.recordDispatched(op, Map.of(LOG, 9)));
        assertFalse(reserve(town, op, Map.of(), 40, 20)); // a closed operation is not reopened
        // Closed: only the 8 dispatched count against the allowance, and none of the stock is held for it.
        assertTrue(reserve(town, UUID.randomUUID(), Map.of(), 32, 22));

        var loaded = MayorReservations.load(ledger.save(RegistryAccess.BUILTIN), RegistryAccess.BUILTIN);
        assertEquals(ledger.entries(), loaded.entries());
        // Closing survives save and load.
        assertTrue(loaded.entries().get(op).closed());
        assertEquals(Map.of(LOG, 10), loaded.entries().get(op).reserves());
    }
}
