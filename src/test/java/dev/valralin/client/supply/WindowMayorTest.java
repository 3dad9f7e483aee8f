/*
 * Founds one settlement once, before all tests, and gives each test its own copy of that world
 * directory, so no test sees another's changes. play prepends lines that tick, open the supply
 * menu and manage the first settlement, then fails on a host error or a pause. The tests cover
 * pausing, which releases the settlement's chunk tickets until resumed; an upgrade that waits
 * until Home holds stock above its reserve; and a new home paid for from Home.
 */
package dev.valralin.client.supply;

import static dev.valralin.client.supply.WindowOutpostsSuppliesTest.seen;
import static org.junit.jupiter.api.Assertions.*;

import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Mayor window of an operating settlement, as the player uses it; each test plays on a copy of one founded world. */
class WindowMayorTest {
    /**
     * Written once by found and only copied from afterwards.
     */
    private static Path founded;

    /** Founds "Pinewood" at 480 64 0 (level cap 2, Ask before expanding), 1 oak log at Home of which 1 must stay, then plays until it operates. */
    @BeforeAll static void found() throws IOException {
        founded = Files.createTempDirectory("colony-horizons-mayor");
        List<String> lines = new ArrayList<>();
        // Each item is given at 8 64 0, the Home inventory that later "inv 8 64 0" lines print.
        for (String item : List.of("minecraft:kelp 8", "minecraft:potato 8", "minecraft:stone_shovel 3", "minecraft:dandelion 8",
                "minecolonies:blockhutwarehouse 1", "minecolonies:blockhutlumberjack 1", "minecolonies:blockhutbuilder 2", "minecraft:stone_hoe 1",
                "minecraft:bread 80", "minecolonies:blockhutdeliveryman 1", "minecraft:stone 99", "minecraft:stone_pickaxe 3", "minecraft:oak_sapling 8",
                "minecraft:carrot 8", "minecraft:stone_axe 4", "minecolonies:blockhutcitizen 5", "minecraft:dirt 9", "minecraft:oak_log 1"))
            lines.add("give 8 64 0 " + item);
        lines.addAll(List.of("tp 480 64 0", "tp 0 64 4", "/chsupply menu", "click new", "row entries 0", "click continue",
            "type name Pinewood", "type x 480", "type y 64", "type z 0", "click cap", "click continue",
            // Allow the page's stock; Oak Log (row 10): 16 allowed, 1 kept at Home.
            "click pageStock", "row entries 10", "type allowance 16", "type reserve 1", "tick 20", "click next", "click pageStock",
            "click continue", "tick 20", "click continue", "tick 5200", "click refresh", "tick 4500", "click refresh", "tick 4500", "click refresh", "tick 1", "show"));
        String out = ExampleHost.run(founded, lines);
        // Setup must reach OPERATING with all 8 buildings; otherwise every test in the class fails
        // before it starts.
        assertTrue(out.contains("title: Pinewood\ndetails: Felix Miller\n  OPERATING | Buildings 8/8"), out);
    }

    /** Opens the Mayor window of Pinewood on a copy of the founded world, after the settlement has settled in again. */
    private static String play(String... lines) throws IOException {
        // A fresh directory per call, so each test starts from the same founded state.
        Path world = Files.createTempDirectory("colony-horizons-mayor");
        try (Stream<Path> files = Files.walk(founded)) {
            // Files.walk visits a directory before its entries, so each directory exists before
            // its files are copied into it.
            for (Path from : files.toList()) {
                Path to = world.resolve(founded.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        // The first 100 ticks let the copied world settle before the menu opens on row 0.
        List<String> all = new ArrayList<>(List.of("tick 100", "/chsupply menu", "row entries 0", "click manage", "tick 20"));
        all.addAll(List.of(lines));
        String out = ExampleHost.run(world, all);
        // Checked on every run, so each test fails on a host error or a paused settlement.
        assertFalse(out.contains("Host error") || out.contains("Remote settlements paused"), out);
        return out;
    }

    @Test void theWindowShowsTheSettlementAndPauseReleasesItsTicketsUntilResumed() throws IOException {
        String out = play("show", "click view", "show", "click view", "show", "click view", "show", "tickets",
            "click pause", "tick 1", "show", "tickets", "tick 400", "click refresh", "tick 1", "show", "tickets",
            "click pause", "tick 21", "show", "tickets", "tick 300", "click refresh", "tick 1", "show");
        seen(out, "title: Pinewood\ndetails: Felix Miller\n  OPERATING | Buildings 8/8\n  4/4 settlers arrived",
            "Ask before expanding | Level cap 2\nentries: 0 rows", "view [Supply Allowance]",
            "row [Oak Log: remaining 16 / 16, leave Home 1]", "view [Upgrades]",
            "row [builder at 448, 65, -24: review level 2]", "view [New Buildings]",
            "row [Review a new home]", "view [Show Needs]", "pause [Pause]",
            "  PAUSED | Buildings 8/8", "message: Outpost updated", "pause [Resume]",
            // 400 ticks later nothing has moved.
            "  PAUSED | Buildings 8/8", "message: Outpost updated", "pause [Pause]", "  OPERATING | Buildings 8/8");
        // One count per "tickets" line, in order: before pausing, right after, 400 ticks later,
        // and after resuming.
        List<Integer> held = Pattern.compile("Chunks held by tickets: (\\d+)").matcher(out).results().map(m -> Integer.parseInt(m.group(1))).toList();
        assertEquals(List.of(held.get(0), 0, 0, held.get(0)), held, out);
        assertTrue(held.get(0) >= 49, out); // the settlement's 7 x 7 chunks
    }

    /**
     * The upgrade costs 1 oak log while Home holds 1 that must stay, so nothing is spendable until
     * 4 more are given.
     */
    @Test void anApprovedUpgradeWaitsForHomeReserveThenRaisesTheHutAndARejectedOneCloses() throws IOException {
        String out = play("click view", "click view", "row entries 0", "tick 1", "show", "tick 20", "click approve",
            "tick 400", "click refresh", "click view", "click view", "tick 1", "show",
            "give 8 64 0 minecraft:oak_log 4", "tick 2400", "click refresh", "tick 1", "show",
            "tick 20", "row entries 0", "tick 20", "click reject", "tick 1", "click view", "click view", "tick 20", "row entries 0", "tick 1", "show");
        seen(out, "title: builder - level 1 to 2", "row [1 Oak Log]", "approve [Approve]\nreject [Reject]\n",
            // Approved, but Home holds only the log it must keep: the builder stays at level 1.
            "title: Pinewood", "entries: 8 rows\n  0: row [builder at 448, 65, -24: review level 2]",
            "Gave 4 minecraft:oak_log",
            // Queued once the log is there: the builder reached level 2, the cap, and leaves the list.
            "entries: 7 rows\n  0: row [warehouse at 480, 65, -24: review level 2]",
            "title: warehouse - level 1 to 2", "message: REJECTED\napprove [Approve] (disabled)\nreject [Reject] (disabled)");
    }

    /**
     * The first inventory line records Home's stone before the home is approved.
     */
    @Test void anApprovedHomeIsPaidFromHomePlacedAndBuilt() throws IOException {
        String out = play("inv 8 64 0", "click view", "click view", "click view", "row entries 0", "tick 1", "show", "tick 20", "click approve",
            "tick 1", "show", "tick 5000", "click refresh", "click view", "click view", "click view", "tick 1", "show", "inv 8 64 0", "inv 456 65 -44");
        // 27 stone before and 18 after is the 9 stone used; the hut block and dirt also leave
        // Home, and the new home's block is left empty.
        seen(out, "Inventory at 8 64 0: 27 minecraft:stone, 1 minecolonies:blockhutcitizen, 1 minecraft:dirt, 1 minecraft:oak_log",
            "title: New home\ndetails: At 456, 65, -44 inside approved land.", "row [1 Blockhutcitizen]", "approve [Approve]",
            "  BUILDING | Buildings 8/9",
            "  OPERATING | Buildings 9/9", "row [home at 456, 65, -44: complete]",
            // The home's 9 stone came from Home.
            "Inventory at 8 64 0: 18 minecraft:stone, 1 minecraft:oak_log", "Inventory at 456 65 -44: empty");
    }
}
