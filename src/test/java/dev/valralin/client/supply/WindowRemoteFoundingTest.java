package dev.valralin.client.supply;

import static dev.valralin.client.supply.WindowOutpostsSuppliesTest.seen;
import static org.junit.jupiter.api.Assertions.*;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The founding job, as the player plays it: Supplies window, founding wizard, then game time up to an operating outpost. */
class WindowRemoteFoundingTest {
    /** The founding bill for a site at 480 64 0 with one log to clear and one hole to fill, exactly. */
    static final String[] BILL = {"minecraft:kelp 8", "minecraft:potato 8", "minecraft:stone_shovel 3", "minecraft:dandelion 8",
        "minecolonies:blockhutwarehouse 1", "minecolonies:blockhutlumberjack 1", "minecolonies:blockhutbuilder 2",
        "minecraft:stone_hoe 1", "minecraft:bread 1", "minecolonies:blockhutdeliveryman 1", "minecraft:stone 27",
        "minecraft:stone_pickaxe 3", "minecraft:oak_sapling 8", "minecraft:carrot 8", "minecraft:stone_axe 5",
        "minecolonies:blockhutcitizen 4", "minecraft:dirt 9", "minecraft:barrel 1"};

    @Test void aRemoteSettlementIsReviewedApprovedAndRunsUpToOperating() {
        // The log to clear and the hole to fill are the ones counted in BILL.
        List<String> lines = new ArrayList<>(List.of("setblock 490 64 12 minecraft:oak_log", "setblock 470 63 12 minecraft:air"));
        for (String item : BILL) lines.add("give 8 64 0 " + item); // only 1 of the 80 bread for now
        lines.addAll(List.of("tp 480 64 0", "tp 0 64 4", // the site's chunks are loaded by the visit
            "/chsupply menu", "click new", "row entries 0", "click continue",
            // Mistake: a site centre inside the colony's claim.
            "type name Pinewood", "type x 0", "type y 64", "type z 40", "click continue",
            "click pageStock", "tick 20", "click next", "click pageStock", "click continue", "show",
            "tick 20", "click previous", "click previous", "type x 480", "type z 0", "click continue",
            // Bread (row 6) is allowed 80 though the warehouse holds 1: the review is ready, the approval is not.
            // Stone (row 13): 99 allowed, for the homes and the lumberjack that Home supplies after the kit.
            "tick 20", "row entries 6", "type allowance 80", "row entries 13", "type allowance 99", "click continue", "show",
            "tick 20", "click continue", "show",
            "give 8 64 0 minecraft:bread 79", "tick 20", "click continue", "show", "inv 8 64 0",
            "tick 2500", "click refresh", "tick 1", "show",
            "tick 2700", "click refresh", "tick 1", "show", "give 8 64 0 minecraft:stone 64",
            // Refreshed every 4500 ticks, the menu stays open while Home supplies the later buildings.
            "tick 4500", "click refresh", "tick 4500", "click refresh", "tick 4500", "click refresh", "tick 1", "show", "citizens"));
        String out = ExampleHost.run(lines);
        // A host error or a self-paused settlement fails the run before the order is checked.
        assertFalse(out.contains("Host error") || out.contains("Remote settlements paused"), out);
        // Home ends empty after approval because the gives equal BILL plus the 79 bread. Felix is
        // the Mayor and Greta the builder, both at the builder hut.
        seen(out, "message: Choose a remote site with an unclaimed gap beyond Home's maximum radius",
            "Site overlaps existing colony claims",
            "row [Bread: need 80, allowed 80]", "continue [Approve Founding]\n", "message: Review all founding costs below.",
            "message: Founding bill would spend Home reserves",
            "title: Pinewood", "details: Mayor arriving\n  STAGING | Buildings 0/8\n  0/4 settlers arrived",
            "Inventory at 8 64 0: empty",
            "details: Felix Miller\n  BUILDING", "4/4 settlers arrived | Local courier ready",
            "details: Felix Miller\n  OPERATING | Buildings 8/8\n  4/4 settlers arrived | Local courier ready",
            "Citizen 5 Felix Miller, works at 448 65 -24", "Citizen 6 Greta Miller, works at 448 65 -24",
            "Citizen 7 Henry Miller, works at 512 65 -24", "Citizen 8 Alice Smith, works at 456 65 0");
    }
}
