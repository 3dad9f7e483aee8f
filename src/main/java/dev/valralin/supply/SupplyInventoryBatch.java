/*
 * Stages inventory changes against copies of several item handlers and writes them back in one
 * step. The constructor copies every slot twice, into an untouched snapshot and a working list;
 * stock, insert and extract read and change only the working list, consulting the live handler
 * just for slot rules and simulated extraction. changed compares the working list with the
 * snapshot, and apply writes the changes to the live handlers. An endpoint missing from the map
 * fails with a NullPointerException.
 */
package dev.valralin.supply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class SupplyInventoryBatch implements SupplyNetwork.InventoryAccess {
    /**
     * live is the real handler, before is the frozen snapshot and staged is the working copy that
     * operations change.
     */
    private record Inventory(IItemHandlerModifiable live, List<ItemStack> before, List<ItemStack> staged) {}
    private final Map<UUID, Inventory> inventories = new LinkedHashMap<>();

    public SupplyInventoryBatch(Map<UUID, ? extends IItemHandlerModifiable> handlers) {
        handlers.forEach((id, handler) -> {
            List<ItemStack> before = new ArrayList<>(), staged = new ArrayList<>();
            for (int i = 0; i < handler.getSlots(); i++) {
                before.add(handler.getStackInSlot(i).copy());
                staged.add(handler.getStackInSlot(i).copy());
            }
            inventories.put(id, new Inventory(handler, before, staged));
        });
    }

    @Override public int stock(UUID endpoint, ItemStack sample) {
        return inventory(endpoint).staged.stream().filter(stack -> ItemStack.isSameItemSameComponents(stack, sample))
                .mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Fills slots in index order, using empty slots or slots holding the same item and components.
     * Each slot's room is min(slot limit, max stack size) minus its count, floored at 0. With
     * limit 64, max stack 16, 10 already present and 20 incoming, 6 go in and 14 carry on to later
     * slots; whatever is left over is returned.
     */
    @Override public ItemStack insert(UUID endpoint, ItemStack input) {
        Inventory inventory = inventory(endpoint);
        ItemStack remaining = input.copy();
        for (int i = 0; i < inventory.staged.size() && !remaining.isEmpty(); i++) {
            ItemStack slot = inventory.staged.get(i);
            if (!inventory.live.isItemValid(i, remaining) || !slot.isEmpty() && !ItemStack.isSameItemSameComponents(slot, remaining)) continue;
            int amount = Math.min(remaining.getCount(), Math.max(0, Math.min(inventory.live.getSlotLimit(i),
                    remaining.getMaxStackSize()) - slot.getCount()));
            // Rebuilding the slot from remaining gives an empty slot the right item as well as the
            // new count.
            if (amount > 0) { inventory.staged.set(i, remaining.copyWithCount(slot.getCount() + amount)); remaining.shrink(amount); }
        }
        return remaining;
    }

    @Override public ItemStack extract(UUID endpoint, ItemStack sample, int amount) {
        Inventory inventory = inventory(endpoint);
        int moved = 0;
        for (int i = 0; i < inventory.staged.size() && moved < amount; i++) {
            ItemStack slot = inventory.staged.get(i);
            if (!ItemStack.isSameItemSameComponents(slot, sample)) continue;
            // Each take is capped by what the live handler would yield in a simulated extract, so
            // locked or limited slots count for less; the live inventory itself is not touched.
            // Asking 10 from slots holding 4 and 64 takes 4, then 6.
            int take = Math.min(amount - moved, Math.min(slot.getCount(), inventory.live.extractItem(i, amount - moved, true).getCount()));
            slot.shrink(take);
            moved += take;
        }
        // Returns a copy of the sample carrying the moved count, or EMPTY when nothing matched.
        return moved == 0 ? ItemStack.EMPTY : sample.copyWithCount(moved);
    }

    /**
     * Uses ItemStack.matches, so a change in count alone counts as a change.
     */
    public boolean changed() {
        return inventories.values().stream().anyMatch(inventory -> !same(inventory.before, inventory.staged));
    }

    // Refuses to write back if any live inventory moved away from its snapshot.
    public void apply() {
        // Every slot is checked before any is written, so a mismatch throws with no live slot
        // changed.
        for (Inventory inventory : inventories.values())
            for (int i = 0; i < inventory.before.size(); i++)
                if (!ItemStack.matches(inventory.before.get(i), inventory.live.getStackInSlot(i)))
                    throw new IllegalStateException("Hut inventory changed during handoff");
        // Only slots that differ from the snapshot are written, each as a fresh copy so that later
        // changes to staged stacks do not reach the live handler.
        for (Inventory inventory : inventories.values())
            for (int i = 0; i < inventory.staged.size(); i++)
                if (!ItemStack.matches(inventory.before.get(i), inventory.staged.get(i))) inventory.live.setStackInSlot(i, inventory.staged.get(i).copy());
    }

    private Inventory inventory(UUID endpoint) {
        return Objects.requireNonNull(inventories.get(endpoint), "Unavailable supply endpoint");
    }

    /**
     * Assumes both lists have the same length, which holds because the constructor builds them in
     * the same loop.
     */
    private static boolean same(List<ItemStack> left, List<ItemStack> right) {
        for (int i = 0; i < left.size(); i++) if (!ItemStack.matches(left.get(i), right.get(i))) return false;
        return true;
    }
}
