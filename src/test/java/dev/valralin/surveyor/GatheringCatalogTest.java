/*
 * Checks the gathering offers looked up by item id: the count, the tool and the tool's wear depend
 * on the kind of target. Every offer checked here takes 6000 ticks and 2 bread. The catalog also
 * holds exactly one offer per target.
 */
package dev.valralin.surveyor;

import static dev.valralin.surveyor.SurveyResource.Tool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class GatheringCatalogTest {
    /**
     * Looks the id up in the default namespace and fails with the item name when there is no
     * offer, so a missing entry is reported by name. Ticks and bread are the same expectation for
     * every item passed in.
     */
    private static void assertOffer(String item, int count, SurveyResource.Tool tool, int wear) {
        GatheringOffer offer = GatheringCatalog.find(ResourceLocation.withDefaultNamespace(item)).orElseThrow(() -> new AssertionError(item));
        assertEquals(count, offer.count(), item);
        assertEquals(tool, offer.tool(), item);
        assertEquals(wear, offer.wear(), item);
        assertEquals(6000, offer.ticks(), item);
        assertEquals(2, offer.bread(), item);
    }

    @Test void offersFollowTheKindOfTarget() {
        // Logs give 16 and wear the axe by 16, while hand-picked targets such as saplings carry a
        // wear of 0.
        assertOffer("oak_log", 16, AXE, 16);
        assertOffer("cherry_sapling", 4, HAND, 0);
        assertOffer("mangrove_propagule", 4, HAND, 0);
        assertOffer("kelp", 16, HAND, 0);
        assertOffer("vine", 8, SHEARS, 8);
        assertOffer("seagrass", 8, SHEARS, 8);
        assertOffer("peony", 8, HAND, 0);
        assertOffer("wheat_seeds", 8, HAND, 0);
    }

    @Test void pumpkinsMelonsAndUnsurveyedItemsAreDiscoveryOnly() {
        for (String id : new String[] {"minecraft:pumpkin", "minecraft:melon_slice", "minecraft:stone", "valralin:oak_log"})
            assertTrue(GatheringCatalog.find(ResourceLocation.parse(id)).isEmpty(), id);
        // The gathering catalog is two entries smaller than the survey catalog, the gap the test
        // name puts down to pumpkins and melons.
        assertEquals(SurveyResourceCatalog.all().size() - 2, GatheringCatalog.all().size());
        // A set of the targets has the same size as the list only when no target appears twice.
        assertEquals(GatheringCatalog.all().size(), new HashSet<>(GatheringCatalog.all().stream().map(GatheringOffer::target).toList()).size());
    }
}
