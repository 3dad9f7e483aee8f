/*
 * Runs the example host twice on one temporary world. The first run binds huts and creates a route
 * through /chsupply, including three commands expected to fail, then ticks and prints status and
 * inventories. The second run starts again on the same world, so its status lines show that the
 * route and its cargo survived the restart. It then pauses, resumes and cancels the route. The
 * route id is read from the first run's output and reused in the second run's commands.
 */
package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The player's /chsupply job in the example host: bind two huts, route logs, pause, cancel, restart. */
class SupplyCommandsTest {
    @Test void playerShipsLogsBetweenTwoHutsAndTheRoutesSurviveARestart() throws Exception {
        Path world = Files.createTempDirectory("chsupply-world");
        // The first route command fails because nothing is held yet. Binding "home" at 8 64 40
        // fails because the name is taken, and 1 64 1 is not a hut. Only after these does "camp"
        // bind at 8 64 40 and the held-log route succeed.
        String first = ExampleHost.run(world, List.of("place lumberjack 8 64 40", "give 8 64 0 minecraft:oak_log 64",
            "/chsupply bind home false 8 64 0", "/chsupply route home camp 32 8 16",
            "/chsupply bind home false 8 64 40", "/chsupply bind camp true 1 64 1", "/chsupply bind camp true 8 64 40",
            "hold minecraft:oak_log", "/chsupply route home camp 32 8 16",
            "tick 400", "/chsupply status", "inv 8 64 0", "inv 8 64 40"));
        assertTrue(first.contains("Supply: Hold the exact item to ship"), first);
        assertTrue(first.contains("Supply: Hut or name already bound"), first);
        assertTrue(first.contains("Supply: Choose a loaded MineColonies hut block"), first);
        // \S+ captures the route id up to the first whitespace, which is the token the later
        // commands and status lines use.
        Matcher created = Pattern.compile("Protected route created: (\\S+)").matcher(first);
        assertTrue(created.find(), first);
        String route = created.group(1);
        // Dispatched at 100, arrived at 300, the next 16 left at 400; the first 16 are in the outpost hut.
        assertTrue(first.contains("Protected supply: 2 huts, 1 routes."), first);
        assertTrue(first.contains("camp (outpost): Ready"), first);
        assertTrue(first.contains(route + ": TRAVELLING, cargo 16 Oak Log, travel 10s, delivered 16"), first);
        // 64 given, 16 delivered and 16 in transit leave 64 − 16 − 16 = 32 at the home hut.
        assertTrue(first.contains("Inventory at 8 64 0: 32 minecraft:oak_log"), first);
        assertTrue(first.contains("Inventory at 8 64 40: 16 minecraft:oak_log"), first);

        String second = ExampleHost.run(world, List.of("/chsupply status", "/chsupply pause " + route, "tick 300", "/chsupply status",
            "/chsupply resume " + route, "/chsupply cancel " + route, "tick 300", "/chsupply status", "inv 8 64 0"));
        assertTrue(second.contains("home (home): Ready\ncamp (outpost): Ready\n" + route + ": TRAVELLING, cargo 16 Oak Log"), second);
        assertTrue(second.contains("pause: " + route) && second.contains(route + ": PAUSED, cargo 16 Oak Log, travel 10s"), second);
        assertTrue(second.contains("resume: " + route), second);
        assertTrue(second.contains("cancel: " + route + "; remaining cargo returns to source"), second);
        // Cancel leaves the route disabled and empty, but its delivered count of 16 is kept.
        assertTrue(second.contains(route + ": DISABLED, cargo none, travel 0s, delivered 16"), second);
        assertTrue(second.contains("Inventory at 8 64 0: 48 minecraft:oak_log"), second);
    }
}
