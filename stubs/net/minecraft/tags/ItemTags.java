// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item tag keys; which items carry them is set where Items registers each item. */
public final class ItemTags {
    private ItemTags() {}
    public static final TagKey<Item> LOGS = create("logs"), SAPLINGS = create("saplings");

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
