package dev.valralin.surveyor;

import static org.junit.jupiter.api.Assertions.*;

import dev.valralin.remote.Foundings;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The Exploration Hut's two jobs as the player plays them in the example host. */
class ExplorationHutTest {
    /**
     * Hut position as x y z. The first search point lies 512 blocks east on x at the hut's height,
     * so the log in SURVEY goes at 512 64 12.
     */
    private static final String HUT = "0 64 12";
    /** Hut placed and staffed, an axe in it, the Surveys window open on oak logs. */
    private static final List<String> READY = List.of("place valralin:blockhutsurveyor " + HUT, "assign " + HUT + " 1",
        "give " + HUT + " minecraft:stone_axe 1", "open " + HUT + " exploration", "click surveys", "row entries 0");
    /** An oak log on the first point of the search spiral (512 blocks east of the hut) and time to find it and come back. */
    private static final List<String> SURVEY = List.of("give " + HUT + " minecraft:bread 8", "click start",
        "setblock 512 64 12 minecraft:oak_log", "tick 700", "inv " + HUT, "citizens", "show");

    /**
     * Joins the three parts in order, and the host runs them as one script. Order matters, since
     * each assertion below matches output that follows earlier commands.
     */
    private static List<String> lines(List<String> first, List<String> then, String... more) {
        List<String> all = new ArrayList<>(first); all.addAll(then); all.addAll(List.of(more)); return all;
    }

    @Test void surveyPaysFindsTheSampleAndUnlocksGathering() {
        // Three runs of the same job: one refused for lack of bread, one recalled after 40 ticks,
        // and one that finds the log.
        String out = ExampleHost.run(lines(READY, List.of("click start", "show", "inv " + HUT, // no bread yet
            "give " + HUT + " minecraft:bread 8", "click start", "inv " + HUT, "tick 40", "citizens", "show", "click cancel", "show", "tick 60", "inv " + HUT,
            "tick 20"), "give " + HUT + " minecraft:bread 8", "click start", "citizens", "setblock 512 64 12 minecraft:oak_log",
            "tick 700", "inv " + HUT, "citizens", "show"));
        // The host's messages are matched word for word, so any change to the wording breaks these
        // assertions.
        assertTrue(out.contains("message: Put 8 bread in the Surveyor's Hut"), out);
        assertTrue(out.contains("Inventory at " + HUT + ": 1 minecraft:stone_axe\nGave 8"), out); // nothing left on the refusal
        assertTrue(out.contains("message: Survey started"), out);
        assertTrue(out.contains("Inventory at " + HUT + ": empty"), out); // bread and axe taken as cargo
        assertTrue(out.contains("Citizen 1 Bruno Miller, works at " + HUT + ", travelling (out of the world)"), out);
        assertTrue(out.contains("message: Explorer recalled"), out);
        // After the recall only the axe comes back; the 8 bread taken as cargo are not returned.
        assertTrue(out.contains("Inventory at " + HUT + ": 1 minecraft:stone_axe\nGame time"), out); // recalled: the axe is back
        // Nothing may follow the hut position on the citizen line, so the explorer is home and no
        // longer travelling.
        assertTrue(out.contains("Inventory at " + HUT + ": 1 minecraft:oak_log, 1 minecraft:stone_axe\nCitizen 1 Bruno Miller, works at " + HUT + "\n"), out);
        assertTrue(out.contains("status: Discovery complete. Samples delivered."), out);
        // Matches the oak offer in GatheringCatalog: 16 logs for 2 bread.
        assertTrue(out.contains("Gather: 16 for 2 bread"), out);
        assertFalse(out.contains("Recovery required"), out);
    }

    @Test void gatheringNeedsADiscoveryAndBringsTheRewardHome() {
        // Row 2 is spruce logs, which were never surveyed, so that row has no gather button.
        String out = ExampleHost.run(lines(READY, SURVEY, "row entries 2", "click gather", // spruce logs: not surveyed
            "row entries 0", "click gather", "show", "give " + HUT + " minecraft:bread 4", "click repeat", "show", "tick 6010", "inv " + HUT,
            "tick 40", "click cancel", "tick 40", "inv " + HUT, "citizens", "show"));
        assertTrue(out.contains("No button gather to click"), out);
        assertTrue(out.contains("message: Put two bread in the Exploration Hut"), out);
        assertTrue(out.contains("message: Gathering started"), out);
        // First trip home with 16 logs beside the survey's sample; the repeat left again with the axe and the last 2 bread.
        assertTrue(out.contains("Inventory at " + HUT + ": 17 minecraft:oak_log\n"), out);
        assertTrue(out.contains("message: Explorer recalled"), out);
        assertTrue(out.contains("Inventory at " + HUT + ": 17 minecraft:oak_log, 1 minecraft:stone_axe\nCitizen 1 Bruno Miller, works at " + HUT + "\n"), out);
        assertTrue(out.contains("status: Expedition complete; resources delivered"), out);
        assertFalse(out.contains("Recovery required"), out);
    }

    @Test void aSurveyWaitsWhileTwoTerrainInspectionsRunOnTheServer() {
        String out = ExampleHost.call(lines(READY, List.of("give " + HUT + " minecraft:bread 8", "click start")), Crowded.class.getName());
        // The survey must wait while two other tickets are held, even though one of them is in
        // another dimension. Once the ticket in this level is released, the survey moves on with
        // the Nether ticket still held, so one other ticket alone does not block it.
        assertTrue(out.endsWith("one here, one in the Nether: Surveyor departed with provisions; the one here ends: Surveying terrain 1 of 32\n"), out);
    }

    /** Inside the host, the survey just started: two other inspections hold tickets, one of them in another dimension. */
    public static final class Crowded implements Callable<String> {
        @Override public String call() {
            ServerLevel level = Foundings.level(), nether = new ServerLevel(level.getServer(), Level.NETHER);
            // The script started exactly one survey, so the first record is that survey.
            UUID here = UUID.randomUUID(), survey = SurveySavedData.get(level).records().getFirst().id();
            SurveyTickets.open(nether, UUID.randomUUID(), Set.of(new ChunkPos(0, 0)));
            SurveyTickets.open(level, here, Set.of(new ChunkPos(0, 0)));
            for (int t = 0; t < 40; t++) Foundings.tick(level);
            String out = "one here, one in the Nether: " + SurveyService.status(level, survey);
            // Only this level's ticket is released; the Nether ticket stays held until the host
            // stops.
            SurveyTickets.release(level, here);
            for (int t = 0; t < 40; t++) Foundings.tick(level);
            return out + "; the one here ends: " + SurveyService.status(level, survey);
        }
    }
}
