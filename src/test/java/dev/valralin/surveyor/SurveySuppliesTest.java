/*
 * Checks how supplies are taken for a survey. prepare only validates that the hut holds 8 bread
 * and a usable tool for the resource, and leaves the items in place. commit takes them, writes
 * tags through a callback and refuses to run twice. The hut and count helpers are shared with
 * GatheringSuppliesTest.
 */
package dev.valralin.surveyor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

class SurveySuppliesTest {
    /**
     * Places the stacks from slot 0 onward in a nine-slot handler.
     */
    static ItemStackHandler hut(ItemStack... stacks) {
        ItemStackHandler hut = new ItemStackHandler(9);
        for (int i = 0; i < stacks.length; i++) hut.setStackInSlot(i, stacks[i]);
        return hut;
    }

    static int count(IItemHandler hut, Item item) {
        int n = 0;
        // Sums the counts of every slot holding the item, so stacks split across slots add up.
        for (int i = 0; i < hut.getSlots(); i++) if (hut.getStackInSlot(i).is(item)) n += hut.getStackInSlot(i).getCount();
        return n;
    }

    private static SurveyResource resource(String item) { return SurveyResourceCatalog.find(ResourceLocation.withDefaultNamespace(item)).orElseThrow(); }

    @Test void takesEightBreadAndTheTargetsToolOnlyWhenCommitted() {
        ItemStackHandler hut = hut(new ItemStack(Items.BREAD, 7), new ItemStack(Items.STONE_AXE));
        // Seven bread is one short. Adding 3 in slot 2 gives 10, so 2 remain after the commit
        // takes 8.
        assertEquals("Put 8 bread in the Surveyor's Hut", assertThrows(IllegalArgumentException.class, () -> SurveySupplies.prepare(hut, resource("oak_log"))).getMessage());
        hut.setStackInSlot(2, new ItemStack(Items.BREAD, 3));
        // A vine needs shears, and the axe does not count for it.
        assertEquals("Put usable shears in the Surveyor's Hut", assertThrows(IllegalArgumentException.class, () -> SurveySupplies.prepare(hut, resource("vine"))).getMessage());
        SurveySupplies.Departure departure = SurveySupplies.prepare(hut, resource("oak_log"));
        assertEquals(10, count(hut, Items.BREAD)); // nothing leaves before the commit
        List<CompoundTag> written = new ArrayList<>();
        SurveyCargo cargo = departure.commit(RegistryAccess.BUILTIN, written::add, () -> {});
        assertEquals(2, count(hut, Items.BREAD));
        assertEquals(0, count(hut, Items.STONE_AXE));
        assertTrue(cargo.paid());
        assertTrue(cargo.tool().is(Items.STONE_AXE));
        // The written callback receives a tag containing "pending" before the final tag, which
        // equals the cargo's own save. A second commit of the same departure throws.
        assertTrue(written.getFirst().contains("pending")); // the intent is written before the hut changes
        assertEquals(cargo.save(RegistryAccess.BUILTIN), written.getLast());
        assertThrows(IllegalStateException.class, () -> departure.commit(RegistryAccess.BUILTIN, written::add, () -> {}));
    }

    @Test void aBrokenAxeDoesNotCountAndHandTargetsNeedNoTool() {
        ItemStack broken = new ItemStack(Items.STONE_AXE);
        // An axe at full damage counts as unusable, so the oak survey is refused with the axe
        // message.
        broken.setDamageValue(broken.getMaxDamage());
        ItemStackHandler hut = hut(new ItemStack(Items.BREAD, 8), broken);
        assertEquals("Put a usable axe in the Surveyor's Hut", assertThrows(IllegalArgumentException.class, () -> SurveySupplies.prepare(hut, resource("oak_log"))).getMessage());
        // A dandelion needs no tool, so all 8 bread go and the broken axe stays.
        SurveyCargo cargo = SurveySupplies.prepare(hut, resource("dandelion")).commit(RegistryAccess.BUILTIN, tag -> {}, () -> {});
        assertTrue(cargo.tool().isEmpty());
        assertEquals(0, count(hut, Items.BREAD));
        assertEquals(1, count(hut, Items.STONE_AXE));
    }
}
