// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.datalistener;

import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.core.datalistener.model.Disease;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.BuiltInRegistries;

/** The diseases (MineColonies loads them from data packs; here its default set, which the host may extend). */
public final class DiseasesListener {
    private DiseasesListener() {}

    private static final List<Disease> DISEASES = new ArrayList<>(List.of(
        new Disease(ResourceLocation.fromNamespaceAndPath("minecolonies", "influenza"), Component.literal("Influenza"), 10,
            List.of(cure("carrot"), cure("potato"))),
        new Disease(ResourceLocation.fromNamespaceAndPath("minecolonies", "measles"), Component.literal("Measles"), 10,
            List.of(cure("dandelion"), cure("kelp")))));

    private static ItemStorage cure(String id) { return new ItemStorage(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id)))); }

    public static Collection<Disease> getDiseases() { return List.copyOf(DISEASES); }
    public static void addDisease(Disease disease) { DISEASES.add(disease); }
}
