// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.tileentities;

import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import com.minecolonies.core.tileentities.TileEntityRack;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class MinecoloniesTileEntities {
    private MinecoloniesTileEntities() {}

    private static final class Types {
        static final BlockEntityType<TileEntityColonyBuilding> BUILDING = new BlockEntityType<>(
            ResourceLocation.fromNamespaceAndPath("minecolonies", "colonybuilding"), TileEntityColonyBuilding::new, new HashSet<>(ModBlocks.getHuts()));
        /**
         * The rack type has no valid blocks here, unlike MineColonies, where it is bound to its
         * rack blocks.
         */
        static final BlockEntityType<TileEntityRack> RACK = new BlockEntityType<>(
            ResourceLocation.fromNamespaceAndPath("minecolonies", "rack"), TileEntityRack::new, Set.of());
    }

    public static final Supplier<BlockEntityType<TileEntityColonyBuilding>> BUILDING = () -> Types.BUILDING;
    public static final Supplier<BlockEntityType<TileEntityRack>> RACK = () -> Types.RACK;
}
