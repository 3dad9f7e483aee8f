/*
 * Checks a founding bill against a budget, stages the matching withdrawal from one source
 * inventory, and keeps the result as NBT custody. prepare builds the cargo, tests each item
 * against its allowance and its Home reserve, and stages extractions in a SupplyInventoryBatch
 * that is applied only later. The returned Withdrawal commits once through a SupplyCheckpoint: it
 * writes an empty-cargo record first, then the full cargo, applies the staged batch and flushes.
 * load refuses any tag that carries a "pending" key, and its rows go back through the
 * constructor's limits.
 */
package dev.valralin.remote;

import dev.valralin.supply.SupplyInventoryBatch;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Persisted Home custody for one funded founding handoff. NBT is corrupt input. */
public record FoundingCargo(UUID operation, UUID source, Map<RemoteModels.ItemKey, Integer> items) {
    /**
     * SCHEMA is the version that save writes and load demands; LIMIT caps the number of distinct
     * item keys, and MAX caps each quantity.
     */
    private static final int SCHEMA = 1, LIMIT = 128, MAX = 1_000_000;

    /**
     * The map is copied into an immutable one, so later edits to the caller's map never reach the
     * record. More than 128 keys, or any quantity of zero, below zero or above 1,000,000, throws.
     * An empty map passes here and is rejected only in prepare.
     */
    public FoundingCargo {
        operation = Objects.requireNonNull(operation);
        source = Objects.requireNonNull(source);
        items = Map.copyOf(items);
        if (items.size() > LIMIT || items.values().stream()
                .anyMatch(n -> n <= 0 || n > MAX)) throw new IllegalArgumentException(
                        "Invalid founding cargo quantities");
    }

    /**
     * A name-based UUID built from the development id plus a fixed suffix, so one development
     * always maps to the same operation id.
     */
    public static UUID operationFor(UUID development) {
        return UUID.nameUUIDFromBytes(
                (development + ":founding-supplies").getBytes(StandardCharsets.UTF_8));
    }

    public static Withdrawal prepare(UUID operation, UUID source, IItemHandlerModifiable inventory,
            RemoteModels.Budget budget, Map<RemoteModels.ItemKey, Integer> bill) {
        FoundingCargo cargo = new FoundingCargo(operation, source, bill);
        if (cargo.items.isEmpty()) throw new IllegalArgumentException("Empty founding bill");
        SupplyInventoryBatch staged =
                new SupplyInventoryBatch(Map.of(source, inventory));
        for (var entry : cargo.items.entrySet()) {
            RemoteModels.ItemKey key = entry.getKey();
            int count = entry.getValue();
            // A missing allowance counts as zero, so any item the budget does not list fails the
            // whole bill.
            if (count > budget.allowances().getOrDefault(key, 0)) throw new IllegalArgumentException(
                    "Founding bill exceeds allowance");
            // The widening to long keeps the subtraction from overflowing. With stock 10, count 4
            // and reserve 8, the result is 6 < 8, so the bill is rejected.
            if ((long) staged.stock(source, key.stack()) - count
                    < budget.homeReserves().getOrDefault(key, 0)) throw new IllegalArgumentException(
                            "Founding bill would spend Home reserves");
            // A short extraction rejects the bill; the staged batch is applied only inside
            // Withdrawal.commit.
            if (staged.extract(source, key.stack(), count).getCount() != count) throw new IllegalArgumentException(
                    "Founding material unavailable for extraction");
        }
        return new Withdrawal(cargo, staged);
    }

    /**
     * Layout: schema, operation, source, then an "items" list whose rows hold the saved stack
     * under "item" and the count under "quantity".
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag(); tag.putInt("schema", SCHEMA);
        tag.putUUID("operation", operation); tag.putUUID("source", source);
        ListTag list = new ListTag();
        items.forEach((key, count) -> {
            CompoundTag row = new CompoundTag(); row.put("item", key.stack().save(registries));
            row.putInt("quantity", count); list.add(row);
        });
        tag.put("items", list); return tag;
    }

    public static FoundingCargo load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("pending")) throw new IllegalStateException(
                "Interrupted founding custody requires recovery; no automatic replay");
        if (!tag.contains("schema", Tag.TAG_INT) || tag.getInt("schema") != SCHEMA
                || !tag.hasUUID("operation") || !tag.hasUUID("source")
                || !tag.contains("items", Tag.TAG_LIST)) throw new IllegalArgumentException(
                        "Invalid founding custody schema");
        // The cast holds because the check above confirmed that "items" is a list tag.
        ListTag raw = (ListTag) tag.get("items");
        // The size cap runs before any parsing. The element type is checked only when the list is
        // non-empty, because an empty list reports no useful type.
        if (raw.size() > LIMIT || (!raw.isEmpty() && raw.getElementType() != Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Invalid founding cargo list");
        Map<RemoteModels.ItemKey, Integer> items = new HashMap<>();
        for (Tag element : raw) {
            CompoundTag row = (CompoundTag) element;
            if (!row.contains("item", Tag.TAG_COMPOUND) || !row.contains("quantity", Tag.TAG_INT))
                throw new IllegalArgumentException("Invalid founding cargo item");
            ItemStack stack = ItemStack.parse(registries, row.getCompound("item")).orElseThrow(
                    () -> new IllegalArgumentException("Unknown founding cargo item"));
            // The saved stack is only an identity with count one; the real amount lives in
            // "quantity".
            if (stack.getCount() != 1 || stack.isEmpty()) throw new IllegalArgumentException(
                    "Founding cargo identity must have count one");
            // putIfAbsent returns the earlier value, so a second row for the same key is caught
            // here instead of silently overwriting the first.
            if (items.putIfAbsent(new RemoteModels.ItemKey(stack), row.getInt("quantity")) != null)
                throw new IllegalArgumentException("Duplicate founding cargo item");
        }
        // The constructor rechecks every quantity against the 1..1,000,000 range.
        return new FoundingCargo(tag.getUUID("operation"), tag.getUUID("source"), items);
    }

    /**
     * A one-shot handle pairing validated cargo with its staged extractions; it can commit at most
     * once.
     */
    public static final class Withdrawal {
        private final FoundingCargo cargo;
        private final SupplyInventoryBatch staged;
        private boolean attempted;

        private Withdrawal(FoundingCargo cargo, SupplyInventoryBatch staged) {
            this.cargo = cargo; this.staged = staged;
        }

        /** Single checkpoint/withdrawal/custody/flush boundary. Never automatically replayed. */
        public FoundingCargo commit(HolderLookup.Provider registries, Consumer<CompoundTag> writer,
                Runnable flush) {
            if (attempted) throw new IllegalStateException(
                    "Founding transfer already attempted; reconcile its saved custody");
            // Set before any write, so even a commit that throws blocks a second attempt.
            attempted = true;
            // The "before" record has the same operation and source but no items, so the
            // checkpoint's first write shows custody opened with nothing yet held.
            CompoundTag before = new FoundingCargo(cargo.operation, cargo.source, Map.of())
                    .save(registries);
            new dev.valralin.supply.SupplyCheckpoint(writer)
                    .commit(before, cargo.save(registries), staged::apply, flush);
            return cargo;
        }
    }
}
