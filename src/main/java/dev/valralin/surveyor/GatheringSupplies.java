/*
 * Builds the payment for a gathering departure. prepare checks that the offer matches the catalog,
 * stages the offer's bread and, unless only hands are needed, one matching tool with enough
 * durability, then applies the trip's wear to that tool in advance. The returned Departure holds
 * the inventory batch and the cargo the expedition will carry. Its commit runs once through a
 * SupplyCheckpoint that moves from empty cargo to that cargo while applying the batch.
 */
package dev.valralin.surveyor;

import dev.valralin.supply.SupplyCheckpoint;
import dev.valralin.supply.SupplyInventoryBatch;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class GatheringSupplies {
    private GatheringSupplies() {}

    public static Departure prepare(IItemHandlerModifiable hut, GatheringOffer offer) {
        // Equality with the catalog entry rejects an offer whose target exists but whose other
        // fields differ.
        if (GatheringCatalog.find(offer.target()).filter(offer::equals).isEmpty()) throw new IllegalArgumentException("Unknown gathering offer");
        UUID id = UUID.randomUUID();
        SupplyInventoryBatch batch = new SupplyInventoryBatch(Map.of(id, hut));
        // The extract must return exactly offer.bread(). A partial amount is refused.
        if (batch.extract(id, new ItemStack(Items.BREAD), offer.bread()).getCount() != offer.bread()) throw new IllegalArgumentException("Put two bread in the Exploration Hut");
        ItemStack tool = ItemStack.EMPTY;
        if (offer.tool() != SurveyResource.Tool.HAND) {
            for (int i = 0; i < hut.getSlots(); i++) {
                ItemStack candidate = hut.getStackInSlot(i);
                boolean correct = offer.tool() == SurveyResource.Tool.AXE ? candidate.getItem() instanceof AxeItem : candidate.is(Items.SHEARS);
                // Remaining durability is max minus damage. For example, max 238, damage 200 and
                // wear 30 give 38, which is at least 30, so the tool is accepted.
                if (correct && candidate.isDamageableItem() && candidate.getMaxDamage() - candidate.getDamageValue() >= offer.wear()) {
                    tool = batch.extract(id, candidate, 1);
                    if (!tool.isEmpty()) break;
                }
            }
            if (tool.isEmpty()) throw new IllegalArgumentException("Supply the required tool with enough durability for a full trip");
            int damage = tool.getDamageValue() + offer.wear();
            // Continuing the example, 200 + 30 = 230 is below 238, so the tool travels with 8
            // durability left. If the wear reaches the maximum, the tool is used up and cargo
            // carries no tool.
            if (damage >= tool.getMaxDamage()) tool = ItemStack.EMPTY; else tool.setDamageValue(damage);
        }
        return new Departure(batch, new GatheringCargo(true, tool, ItemStack.EMPTY, false, false));
    }

    public static final class Departure {
        private final SupplyInventoryBatch batch;
        private final GatheringCargo cargo;
        /**
         * Set before committing, so even a commit that threw cannot be retried on the same
         * Departure.
         */
        private boolean attempted;
        private Departure(SupplyInventoryBatch batch, GatheringCargo cargo) { this.batch = batch; this.cargo = cargo; }
        public GatheringCargo commit(HolderLookup.Provider regs, Consumer<CompoundTag> writer, Runnable flush) {
            if (attempted) throw new IllegalStateException("Payment already attempted");
            attempted = true;
            new SupplyCheckpoint(writer).commit(GatheringCargo.empty().save(regs), cargo.save(regs), batch::apply, flush);
            return cargo;
        }
    }
}
