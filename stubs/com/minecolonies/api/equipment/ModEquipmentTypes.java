// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.equipment;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;

public final class ModEquipmentTypes {
    private ModEquipmentTypes() {}

    private static final EquipmentTypeEntry NONE = entry("none", s -> s.isEmpty(), (t, b) -> false);
    private static final EquipmentTypeEntry AXE = entry("axe", s -> s.getItem() instanceof AxeItem, (t, b) -> false);
    /**
     * Only the pickaxe entry can be correct for a block here, and only where the block requires
     * the correct tool; in MineColonies each tool type has its own correct blocks.
     */
    private static final EquipmentTypeEntry PICKAXE = entry("pickaxe", s -> s.getItem() instanceof PickaxeItem, (t, b) -> b.requiresCorrectToolForDrops());
    private static final EquipmentTypeEntry SHOVEL = entry("shovel", s -> s.getItem() instanceof ShovelItem, (t, b) -> false);
    private static final EquipmentTypeEntry SHEARS = entry("shears", s -> s.is(Items.SHEARS), (t, b) -> false);

    public static final Supplier<EquipmentTypeEntry> none = () -> NONE;
    public static final Supplier<EquipmentTypeEntry> axe = () -> AXE;
    public static final Supplier<EquipmentTypeEntry> pickaxe = () -> PICKAXE;
    public static final Supplier<EquipmentTypeEntry> shovel = () -> SHOVEL;
    public static final Supplier<EquipmentTypeEntry> shears = () -> SHEARS;

    /**
     * Five types here, while MineColonies also registers others, such as sword, bow and hoe.
     */
    public static List<EquipmentTypeEntry> all() { return List.of(NONE, AXE, PICKAXE, SHOVEL, SHEARS); }

    private static EquipmentTypeEntry entry(String name, java.util.function.Predicate<net.minecraft.world.item.ItemStack> type,
                                            java.util.function.BiPredicate<EquipmentTypeEntry, net.minecraft.world.level.block.state.BlockState> correct) {
        return new EquipmentTypeEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", name), type, correct);
    }
}
