// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.util;

import com.minecolonies.api.equipment.ModEquipmentTypes;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class WorkerUtil {
    private WorkerUtil() {}

    /** The tool kind that mines the block best: the first equipment type whose tools are correct for it, else none. */
    public static EquipmentTypeEntry getBestToolForBlock(BlockState state, float previousHardness, AbstractBuilding building, BlockGetter level, BlockPos pos) {
        for (EquipmentTypeEntry type : ModEquipmentTypes.all())
            if (type != ModEquipmentTypes.none.get() && type.isCorrectFor(state)) return type;
        return ModEquipmentTypes.none.get();
    }
}
