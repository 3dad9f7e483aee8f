/*
 * Builds gathering offers from SurveyResourceCatalog, leaving out pumpkin and melon slice items.
 * Count and tool wear are chosen from the target path and the tool. all() passes every catalog
 * item through find, so its list follows catalog order.
 */
package dev.valralin.surveyor;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Deterministic gathering work menu derived only from the exact surveyable resources. */
public final class GatheringCatalog {
    private GatheringCatalog() {}

    public static Optional<GatheringOffer> find(ResourceLocation target) {
        // The exclusion compares only the item path, not its namespace.
        return SurveyResourceCatalog.find(target)
                .filter(resource -> !Set.of("pumpkin", "melon_slice").contains(resource.item().getPath()))
                .map(resource -> {
                    String path = target.getPath();
                    // For example, oak_log and kelp give 16, birch_sapling and mangrove_propagule
                    // give 4, and any other path gives 8.
                    int count = path.endsWith("_log") || path.equals("kelp") ? 16
                            : path.endsWith("_sapling") || path.equals("mangrove_propagule") ? 4 : 8;
                    // Axe 16, shears 8, anything else 0, which keeps HAND offers at the zero wear
                    // GatheringOffer requires.
                    int wear = resource.tool() == SurveyResource.Tool.AXE ? 16
                            : resource.tool() == SurveyResource.Tool.SHEARS ? 8 : 0;
                    // GatheringOffer rejects any ticks value other than 6000 and any bread value
                    // other than 2.
                    return new GatheringOffer(target, count, 6000, 2, resource.tool(), wear);
                });
    }

    public static List<GatheringOffer> all() {
        return SurveyResourceCatalog.all().stream()
                .flatMap(resource -> find(resource.item()).stream()).toList();
    }
}
