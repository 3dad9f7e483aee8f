/*
 * Stages the supplies a survey expedition takes from the Surveyor's Hut and commits them once.
 * prepare works through a SupplyInventoryBatch keyed by a random id. It takes 8 bread and, unless
 * the resource is gathered by hand, one usable pair of shears or an axe. It throws
 * IllegalArgumentException with a player-facing message when either is missing. The returned
 * Departure holds the staged batch and the cargo, and its commit hands both to a SupplyCheckpoint.
 */
package dev.valralin.surveyor;

import dev.valralin.supply.SupplyCheckpoint;
import dev.valralin.supply.SupplyInventoryBatch;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class SurveySupplies {
    private SurveySupplies() {}

    public static Departure prepare(IItemHandlerModifiable hut, SurveyResource resource) {
        var proxyId = UUID.randomUUID();
        var staged = new SupplyInventoryBatch(Map.of(proxyId, hut));
        // Only a full count of 8 passes; extracting 7 bread fails the whole preparation.
        if (staged.extract(proxyId, new ItemStack(Items.BREAD), 8).getCount() != 8) {
            throw new IllegalArgumentException("Put 8 bread in the Surveyor's Hut");
        }
        var equipment = ItemStack.EMPTY;
        if (resource.tool() != SurveyResource.Tool.HAND) {
            for (int slot = 0; slot < hut.getSlots(); slot++) {
                var candidate = hut.getStackInSlot(slot);
                boolean valid = resource.tool() == SurveyResource.Tool.SHEARS
                    ? candidate.is(Items.SHEARS)
                    : candidate.getItem() instanceof AxeItem;
                // A damageable tool qualifies only while its damage is below its maximum; tools
                // that cannot take damage always qualify.
                if (valid && (!candidate.isDamageableItem() || candidate.getDamageValue() < candidate.getMaxDamage())) {
                    var extracted = staged.extract(proxyId, candidate, 1);
                    // An empty extraction leaves the scan going to the next slot instead of
                    // failing.
                    if (!extracted.isEmpty()) {
                        equipment = extracted;
                        break;
                    }
                }
            }
            if (equipment.isEmpty()) {
                throw new IllegalArgumentException(resource.tool() == SurveyResource.Tool.SHEARS
                    ? "Put usable shears in the Surveyor's Hut"
                    : "Put a usable axe in the Surveyor's Hut");
            }
        }
        // For a hand-gathered resource the equipment stays ItemStack.EMPTY.
        return new Departure(staged, new SurveyCargo(true, equipment, List.of()));
    }

    public static final class Departure {
        private final SupplyInventoryBatch staged;
        private final SurveyCargo cargo;
        /**
         * Set before the checkpoint runs, so a second commit throws even when the first one failed
         * partway.
         */
        private boolean attempted;
        private Departure(SupplyInventoryBatch staged, SurveyCargo cargo) { this.staged = staged; this.cargo = cargo; }

        public SurveyCargo commit(HolderLookup.Provider registries, Consumer<CompoundTag> writer, Runnable flush) {
            if (attempted) throw new IllegalStateException("Expedition supplies already attempted");
            attempted = true;
            // The checkpoint receives the saved empty cargo and the saved real cargo, with the
            // batch's apply and the caller's flush as the steps to run.
            new SupplyCheckpoint(writer).commit(SurveyCargo.empty().save(registries), cargo.save(registries), staged::apply, flush);
            return cargo;
        }
    }
}
