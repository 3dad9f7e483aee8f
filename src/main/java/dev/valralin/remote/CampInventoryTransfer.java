/*
 * Moves the first movable slot of a worker inventory into a camp inventory through a supply batch,
 * and returns whether anything moved. The intent callback runs before the batch is applied; the
 * flush and receipt callbacks run after.
 */
package dev.valralin.remote;

import dev.valralin.supply.SupplyInventoryBatch;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Moves cargo from a worker inventory into the camp, one slot per call, with a single receipt. */
public final class CampInventoryTransfer {
    private CampInventoryTransfer() {
    }

    /** Damageable and food items stay with the worker; up to a stack of dirt is kept when requested. */
    public static boolean unload(IItemHandlerModifiable worker, IItemHandlerModifiable camp, boolean keepDirt,
            Runnable intent, Runnable flush, Runnable receipt) {
        if (worker == camp) throw new IllegalArgumentException("Camp cannot be the worker inventory");
        // The two random ids serve only as keys for the worker and camp handlers inside each batch
        // map.
        var from = UUID.randomUUID();
        var to = UUID.randomUUID();
        int dirtReserve = keepDirt ? 64 : 0;
        for (int slot = 0; slot < worker.getSlots(); slot++) {
            var stack = worker.getStackInSlot(slot);
            if (stack.isEmpty() || stack.isDamageableItem()
                    || stack.has(DataComponents.FOOD)) continue;
            int count = stack.getCount();
            if (stack.is(Items.DIRT)) {
                // The reserve is recomputed from slot zero on every call, so earlier dirt slots
                // are kept first: with 40 and 50 dirt, the first call keeps 40 and 24 and moves
                // 26.
                int retained = Math.min(dirtReserve, count);
                dirtReserve -= retained; count -= retained;
            }
            if (count == 0) continue;
            var batch = new SupplyInventoryBatch(Map.of(from, worker, to, camp));
            var extracted = batch.extract(from, stack, count);
            if (extracted.isEmpty()) continue;
            var remaining = batch.insert(to, extracted);
            int moved = extracted.getCount() - remaining.getCount();
            if (moved == 0) continue;
            // Cargo the camp would not take goes back to the worker inside the same batch; if that
            // fails, nothing has been applied yet.
            if (!remaining.isEmpty() && !batch.insert(from, remaining).isEmpty()) {
                throw new IllegalStateException("Cannot restore unstored cargo");
            }
            intent.run();
            batch.apply();
            flush.run();
            receipt.run();
            return true;
        }
        return false;
    }
}
