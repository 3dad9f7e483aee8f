// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");

    /**
     * Lacks vanilla's WATERLOGGED property.
     */
    public LanternBlock(Properties properties) { super(properties); registerDefaultState(new BlockState(this, Map.of(HANGING, false))); }
}
