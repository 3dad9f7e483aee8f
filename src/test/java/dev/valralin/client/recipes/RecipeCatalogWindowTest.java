/*
 * Plays one scripted session on a placed sawmill's recipe catalog and checks the host's printed
 * windows: the first page, a search for "st", the second page of the full list, a recipe whose
 * first ingredient is switched to its second variant, learning it, a refused second learn, and the
 * way back to the list and manual windows.
 */
package dev.valralin.client.recipes;

import static org.junit.jupiter.api.Assertions.*;

import host.ExampleHost;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The recipe catalog job as the player plays it in the example host (catalog requests are one per 4 ticks). */
class RecipeCatalogWindowTest {
    /**
     * Each catalog click is followed by "tick 5", one tick more than the request interval, so the
     * answer is shown before the next step.
     */
    @Test void browsesSearchesPagesAndLearnsOnceFromTheSawmillCatalog() {
        String out = ExampleHost.run(List.of("place sawmill 4 64 6", "open 4 64 6 crafting", "show", "click crafting", "tick 5", "show",
            "type query st", "click search", "tick 5", "show",
            "type query", "click search", "tick 5", "click next", "tick 5", "show",
            "row entries 0 row", "tick 5", "click v0", "tick 5", "show",
            "click learn", "tick 5", "show", "click learn", "click prev", "tick 5", "show",
            "click back", "show", "click crafting", "tick 5", "click manual", "show"));
        // Each piece after the first begins right after one "capacity: " marker and runs to the
        // next one.
        String[] shows = out.split("capacity: ");
        assertEquals(7, shows.length, out); // the list window, six catalog views (the last followed by the list and the manual window)
        assertTrue(shows[0].contains("crafting [Recipe catalog]"), out);
        // The names follow the show commands after the catalog opens: first page, search result,
        // second page, chosen recipe, after learning, and back on page one.
        String list = shows[1], search = shows[2], page2 = shows[3], charcoal = shows[4], learned = shows[5], page1 = shows[6];
        assertTrue(list.startsWith("Recipes: 0 / 10\npage: 1 / 2\n"), list);
        assertTrue(list.contains("entries: 6 rows\n  0: icon {4 Bowl} | row [Bowl]"), list);
        assertTrue(list.contains("learn [Learn Recipe] (disabled)") && list.contains("prev [Prev] (disabled)\nnext [Next]\n"), list);
        assertTrue(search.contains("entries: 2 rows\n  0: icon {1 Chest} | row [Chest] (tooltip: Chest)\n  1: icon {4 Stick}"), search);
        assertTrue(page2.contains("page: 2 / 2") && page2.contains("entries: 1 rows\n  0: icon {4 Torch}"), page2);
        // Clicking v0 cycles the first ingredient; the tooltip's (2/2) marks the second of two
        // variants, which shows Charcoal.
        assertTrue(charcoal.contains("output {4 Torch}\nname: Torch\nnote: \ni0 {1 Charcoal}\nv0 [>] (tooltip: Change ingredient (2/2))\ni1 {1 Stick}\nlearn [Learn Recipe]\n"), charcoal);
        assertTrue(learned.startsWith("Recipes: 1 / 10"), learned);
        assertTrue(learned.contains("note: Already learned; manage it in the normal recipe list.")
            && learned.contains("learn [Learn Recipe] (disabled)") && learned.contains("message: Recipe learned. Workers still need the crafting ingredients."), learned);
        // Learning it again is refused by the disabled button: nothing more is learned.
        assertTrue(learned.contains("No button learn to click"), learned);
        // Back on page one the count is still 1 and the chosen Charcoal variant is still shown, so
        // paging keeps both.
        assertTrue(page1.startsWith("Recipes: 1 / 10\npage: 1 / 2") && page1.contains("i0 {1 Charcoal}"), page1);
        assertTrue(page1.contains("title: Recipes\nrecipes: 1 recipes\ncrafting [Recipe catalog]"), page1);
        assertTrue(page1.contains("title: Crafting grid: place the ingredients to teach a recipe"), page1);
    }
}
