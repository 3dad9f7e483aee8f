package dev.valralin.client.supply;

import static org.junit.jupiter.api.Assertions.*;

import host.ExampleHost;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Supplies window job, as the player plays it through the host's window lines. */
class WindowOutpostsSuppliesTest {
    @Test void aLocalOutpostAndARouteAreFoundedPausedAndStoppedFromTheMenu() {
        // The first route Create is made empty-handed to get the hold message. The first Stop only
        // asks for confirmation; the second stops the route.
        String out = ExampleHost.run(List.of(
            "place lumberjack 36 64 36", "place citizen 44 64 36",
            "/chsupply menu", "show",
            // The outpost window: its rows are the colony's huts, the residence first.
            "click local", "row entries 1", "click review", "show",
            "type name Northfield", "row entries 2", "click review", "show",
            "click create", "show",
            "row entries 1", "click pause", "show", "tick 20", "click pause", "show",
            // The route window: Home warehouse (row 2) to the outpost's lumberjack hut (row 4).
            "click routes", "click new", "click source", "row entries 2", "click destination", "row entries 4",
            "type target 32", "type reserve 4", "click advanced", "type batch 16", "click create", "show",
            "hold minecraft:oak_log", "click create", "show",
            "row entries 0", "click pause", "show", "tick 20", "click pause", "click stop", "show", "click stop", "show"));
        assertFalse(out.contains("Host error"), out);
        // Reviewing with no name typed yet gives the name message.
        seen(out, "0: row [Home — Main colony]", "message: Choose an outpost name of 1–32 characters other than Home",
            "details: 2 huts / 1 chunks", "message: Review all included huts before activating",
            "1: row [Northfield (Local District) — Active]", "1: row [Northfield (Local District) — Paused]", "pause [Resume]",
            "1: row [Northfield (Local District) — Active]", "message: Hold the item you want to ship",
            "row [Oak Log — Waiting for shipment]", "row [Oak Log — Paused]", "stop [Confirm Stop]", "row [Oak Log — Stopped]");
    }

    /** Each text is printed, in this order. */
    static void seen(String out, String... texts) {
        // Each search starts where the previous match ended, so texts must appear in order without
        // overlapping. A text listed twice needs two occurrences.
        int at = 0;
        for (String text : texts) {
            at = out.indexOf(text, at);
            assertTrue(at >= 0, text + " not seen in order in:\n" + out);
            at += text.length();
        }
    }
}
