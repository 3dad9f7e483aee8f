/*
 * Checks the cost of a gathering trip against a nine-slot hut built with SurveySuppliesTest's
 * helpers: two bread, plus the offer's tool, which leaves damaged by the offer's wear. A tool is
 * taken only if it can take that whole wear, and a tool that lasts exactly the trip comes back
 * empty in the cargo.
 */
package dev.valralin.surveyor;

import static dev.valralin.surveyor.SurveySuppliesTest.count;
import static dev.valralin.surveyor.SurveySuppliesTest.hut;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

class GatheringSuppliesTest {
    private static GatheringOffer offer(String item) { return GatheringCatalog.find(ResourceLocation.withDefaultNamespace(item)).orElseThrow(); }
    private static GatheringCargo pay(ItemStackHandler hut, GatheringOffer offer) {
        // Prepares and commits in one step with the built-in registries and no-op callbacks,
        // returning the cargo.
        return GatheringSupplies.prepare(hut, offer).commit(RegistryAccess.BUILTIN, tag -> {}, () -> {});
    }

    @Test void takesTwoBreadAndWearsTheToolByTheOffer() {
        ItemStackHandler hut = hut(new ItemStack(Items.BREAD, 1), new ItemStack(Items.STONE_AXE));
        // One bread is short of two. Adding 2 in slot 2 makes 3, so paying leaves 1.
        assertEquals("Put two bread in the Exploration Hut", assertThrows(IllegalArgumentException.class, () -> GatheringSupplies.prepare(hut, offer("oak_log"))).getMessage());
        hut.setStackInSlot(2, new ItemStack(Items.BREAD, 2));
        GatheringCargo cargo = pay(hut, offer("oak_log"));
        assertEquals(1, count(hut, Items.BREAD));
        assertEquals(0, count(hut, Items.STONE_AXE));
        // Damage 16 equals the oak offer's wear of 16 on a fresh axe.
        assertEquals(16, cargo.tool().getDamageValue());
        assertTrue(cargo.paid() && !cargo.earned() && cargo.reward().isEmpty());
        hut.setStackInSlot(0, new ItemStack(Items.BREAD, 2));
        assertTrue(pay(hut, offer("dandelion")).tool().isEmpty()); // picked by hand
    }

    /**
     * The slot 1 axe has 15 uses left, fewer than the wear of 16, so it is passed over. The slot 2
     * axe has exactly 16 left, so it is taken and worn to nothing. Afterwards only the 15-use axe
     * remains, and the next oak trip is refused.
     */
    @Test void theToolMustLastAFullTripAndOneThatJustDoesIsUsedUp() {
        ItemStack worn = new ItemStack(Items.STONE_AXE);
        worn.setDamageValue(worn.getMaxDamage() - 15);
        ItemStackHandler hut = hut(new ItemStack(Items.BREAD, 4), worn, new ItemStack(Items.STONE_AXE));
        hut.getStackInSlot(2).setDamageValue(worn.getMaxDamage() - 16);
        GatheringCargo cargo = pay(hut, offer("oak_log"));
        assertTrue(cargo.tool().isEmpty()); // worn out on the trip
        assertEquals(1, count(hut, Items.STONE_AXE)); // the too-worn axe stays
        assertThrows(IllegalArgumentException.class, () -> GatheringSupplies.prepare(hut, offer("oak_log")));
        assertThrows(IllegalArgumentException.class, () -> GatheringSupplies.prepare(hut, offer("vine"))); // an axe is no shears
        hut.setStackInSlot(3, new ItemStack(Items.SHEARS));
        // Shears in slot 3 satisfy vine and come back damaged by that offer's wear of 8.
        assertEquals(8, pay(hut, offer("vine")).tool().getDamageValue());
    }
}
