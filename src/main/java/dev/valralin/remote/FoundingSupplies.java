/*
 * Hands starter supplies to the founders of a remote development once they have arrived, and
 * defines the bills those supplies must match. bill picks the item set for a request: a survey
 * profile's resource bill, the free-policy bill, or the legacy bill for four or five founders.
 * deliver checks that the bill is still in the placement and stages per-founder items in a
 * SupplyInventoryBatch. It then writes an incomplete Delivery receipt, applies the batch and
 * writes a complete receipt. The receipt makes repeated calls return false, while a leftover
 * incomplete receipt blocks delivery until it is recovered.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import dev.valralin.supply.SupplyInventoryBatch;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class FoundingSupplies {
    private FoundingSupplies() {
    }

    /**
     * Receipt of what a handoff spent; complete stays false while the batch is being applied. The
     * compact constructor rejects a spent map that differs from the known bills: the profile's
     * resource bill when a profile is given, otherwise one of the four fixed bills.
     */
    public record Delivery(
            Map<RemoteModels.ItemKey, Integer> spent,
            boolean complete,
            Optional<ProductionProfile> profile) {
        public Delivery(Map<RemoteModels.ItemKey, Integer> spent, boolean complete) {
            this(spent, complete, Optional.empty());
        }

        public Delivery {
            spent = Map.copyOf(spent);
            Objects.requireNonNull(profile);
            if (profile.isPresent()
                    ? !spent.equals(resourceBill(profile.orElseThrow()))
                    : (!spent.equals(bill())
                    && !spent.equals(bill(5))
                    && !spent.equals(legacyFiveBill())
                    && !spent.equals(freeBill()))) {
                throw new IllegalArgumentException("Invalid starter supply receipt");
            }
        }
    }

    public static Map<RemoteModels.ItemKey, Integer> bill(RemoteModels.SiteRequest request) {
        return request.surveyOrigin().map(o -> resourceBill(o.profile()))
                .orElseGet(() -> FoundingRoster.free(request) ? freeBill()
                        : bill(request.citizenIds().size()));
    }

    /**
     * Base kit of 16 bread and one stone axe, pickaxe and shovel for the builder, plus the
     * profile's starter stock merged in, where addExact throws on overflow. Example: a profile
     * stocking 8 bread raises bread to 24.
     */
    private static Map<RemoteModels.ItemKey, Integer> resourceBill(ProductionProfile profile) {
        var result = new java.util.HashMap<RemoteModels.ItemKey, Integer>();
        result.put(new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD)), 16);
        for (var item : List.of(net.minecraft.world.item.Items.STONE_AXE,
                net.minecraft.world.item.Items.STONE_PICKAXE,
                net.minecraft.world.item.Items.STONE_SHOVEL)) {
            result.put(new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(item)), 1);
        }
        profile.starterSupplies().forEach((k, n) -> result.merge(k, n, Math::addExact));
        return Map.copyOf(result);
    }

    /**
     * Matches a free-policy delivery to four founders: 4 bread each, the builder's axe, pickaxe
     * and shovel, and one forester's axe, 8 saplings and hoe. That gives 2 axes, 8 saplings and 1
     * hoe.
     */
    private static Map<RemoteModels.ItemKey, Integer> freeBill() {
        var result = new java.util.HashMap<>(bill());
        result.put(new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_AXE)), 2);
        result.put(new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_SAPLING)), 8);
        result.put(new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_HOE)), 1);
        return Map.copyOf(result);
    }

    /**
     * Legacy bill for four, where selection order yields two foresters: 16 bread, three axes (the
     * builder's plus one per forester), one pickaxe, one shovel and 16 saplings.
     */
    public static Map<RemoteModels.ItemKey, Integer> bill() {
        return Map.of(
                new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD)), 16,
                new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_AXE)), 3,
                new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_PICKAXE)), 1,
                new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_SHOVEL)), 1,
                new RemoteModels.ItemKey(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_SAPLING)), 16);
    }

    /**
     * Bread scales at 4 per founder, so a party of 5 gets 20. A party of five also gets two hoes,
     * because warehouseFirst is true for it and each of its two foresters receives one. Any other
     * size throws.
     */
    public static Map<RemoteModels.ItemKey, Integer> bill(int partySize) {
        if (partySize != 4 && partySize != 5) {
            throw new IllegalArgumentException("Unsupported founding party");
        }
        var result = new java.util.HashMap<>(bill());
        result.put(new RemoteModels.ItemKey(
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD)),
                partySize * 4);
        if (partySize == 5) {
            result.put(new RemoteModels.ItemKey(
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_HOE)), 2);
        }
        return Map.copyOf(result);
    }

    /**
     * Five-founder bill without hoes; Delivery still accepts it as a valid receipt.
     */
    private static Map<RemoteModels.ItemKey, Integer> legacyFiveBill() {
        var result = new java.util.HashMap<>(bill());
        result.put(new RemoteModels.ItemKey(
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD)), 20);
        return Map.copyOf(result);
    }

    /**
     * Returns false when a complete receipt exists and true after a new handoff. Every check
     * before the try block throws without saving anything, so the call can be repeated once the
     * cause is fixed. A failure inside the try marks the site RECOVERY_NEEDED and leaves the
     * incomplete receipt, which makes later calls throw.
     */
    public static boolean deliver(ServerLevel level, UUID development) {
        var data = RemoteDevelopmentData.get(level);
        var site = data.find(development).orElseThrow();
        var prior = data.starterDelivery(development);
        if (prior.isPresent()) {
            if (!prior.orElseThrow().complete()) {
                throw new IllegalStateException("Interrupted starter handoff needs recovery");
            }
            return false;
        }
        if (site.phase() != RemoteModels.Phase.STAGING
                || data.journey(development).orElseThrow().state()
                != FoundingTravel.State.ARRIVED) {
            throw new IllegalStateException("Founders have not arrived");
        }
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
                site.draft().request().colonyId(), level.dimension());
        if (colony == null || !site.owner().equals(colony.getPermissions().getOwner())) {
            throw new SecurityException("Founding owner changed");
        }
        var bill = bill(site.draft().request());
        // Every bill line must be covered by what remains in the placement for this development.
        var available = FoundingPlacement.remaining(level, development);
        for (var entry : bill.entrySet()) {
            if (available.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                throw new IllegalStateException("Paid starter supplies are missing");
            }
        }
        var citizens = new java.util.LinkedHashMap<UUID, net.neoforged.neoforge.items.IItemHandlerModifiable>();
        var original = new java.util.HashMap<Integer, UUID>();
        // Each journey member must still be the same living citizen entity. Inventories are keyed
        // by entity UUID, which is how the role-based inserts below reach the right founder.
        for (var member : data.journey(development).orElseThrow().members()) {
            var citizen = colony.getCitizenManager().getCivilian(member.citizenId());
            if (citizen == null || !citizen.getUUID().equals(member.entityId())
                    || citizen.getEntity().filter(
                            e -> e.isAlive() && !e.isRemoved()).isEmpty()) {
                throw new IllegalStateException("Original founder is unavailable for supplies");
            }
            citizens.put(member.entityId(), citizen.getInventory());
            original.put(member.citizenId(), member.entityId());
        }
        var staged = new SupplyInventoryBatch(citizens);
        // Four bread per journey member, so four founders make the 16 and five make the 20 in the
        // bills.
        for (UUID entity : citizens.keySet()) {
            insert(staged, entity, net.minecraft.world.item.Items.BREAD, 4);
        }
        var roster = FoundingRoster.resolve(data, development);
        var builder = FoundingRoster.member(data, development, FoundingRoster.Role.BUILDER)
                .orElseThrow().entityId();
        insert(staged, builder, net.minecraft.world.item.Items.STONE_AXE, 1);
        insert(staged, builder, net.minecraft.world.item.Items.STONE_PICKAXE, 1);
        insert(staged, builder, net.minecraft.world.item.Items.STONE_SHOVEL, 1);
        // Only foresters receive an axe and 8 saplings, plus a hoe when warehouseFirst holds. A
        // roster with a producer instead of foresters gets the profile stock below.
        for (var member : roster) {
            if (member.role() == FoundingRoster.Role.FORESTER) {
                insert(staged, member.entityId(), net.minecraft.world.item.Items.STONE_AXE, 1);
                insert(staged, member.entityId(), net.minecraft.world.item.Items.OAK_SAPLING, 8);
                if (FoundingRoster.warehouseFirst(site)) {
                    insert(staged, member.entityId(), net.minecraft.world.item.Items.STONE_HOE, 1);
                }
            }
        }
        var profile = site.draft().request().surveyOrigin().map(SurveyOrigin::profile);
        if (profile.isPresent()) {
            var producer = FoundingRoster.member(data, development, FoundingRoster.Role.PRODUCER)
                    .orElseThrow();
            for (var entry : profile.orElseThrow().starterSupplies().entrySet()) {
                // copyWithCount sets each stock line's amount. Any leftover means the producer
                // lacks room and aborts the handoff before a receipt is written.
                if (!staged.insert(producer.entityId(),
                        entry.getKey().stack().copyWithCount(entry.getValue())).isEmpty()) {
                    throw new IllegalStateException("Make room in producer inventory for starter stock");
                }
            }
        }
        // An incomplete receipt is saved before applying, so an interrupted handoff is detected on retry.
        try {
            data.putStarterDelivery(development, new Delivery(bill, false, profile));
            data.checkpoint(level);
            staged.apply();
            NativeFoundingCheckpoint.save(level, colony);
            // The complete receipt is saved only after both the batch and the native checkpoint
            // have succeeded.
            data.putStarterDelivery(development, new Delivery(bill, true, profile));
            data.checkpoint(level);
            return true;
        } catch (RuntimeException failure) {
            // The site is read again so the transition gets its current revision.
            var recovery = data.find(development).orElseThrow();
            data.transition(development, recovery.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            try {
                data.checkpoint(level);
            } catch (RuntimeException save) {
                // A failed save is attached to the original failure, so the caller still sees the
                // cause of the failed handoff.
                failure.addSuppressed(save);
            }
            throw failure;
        }
    }

    /**
     * Any leftover from the batch fails the whole handoff, still before anything is applied or
     * recorded.
     */
    private static void insert(
            SupplyInventoryBatch staged, UUID entity, net.minecraft.world.item.Item item, int count) {
        if (!staged.insert(entity, new net.minecraft.world.item.ItemStack(item, count)).isEmpty()) {
            throw new IllegalStateException("Make room in the founder's inventory for starter supplies");
        }
    }
}
