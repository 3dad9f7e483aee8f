// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");

    /**
     * Lacks vanilla's DISTANCE and WATERLOGGED properties.
     */
    public LeavesBlock(Properties properties) { super(properties); registerDefaultState(new BlockState(this, Map.of(PERSISTENT, false))); }
}
