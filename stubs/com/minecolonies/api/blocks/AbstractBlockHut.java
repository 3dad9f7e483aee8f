// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.blocks;

import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A hut block: placing it in a colony's claim registers the building (MineColonies' hut placement). */
public abstract class AbstractBlockHut<B extends AbstractBlockHut<B>> extends Block implements EntityBlock {
    public AbstractBlockHut() { super(BlockBehaviour.Properties.of().strength(10F)); }

    public abstract String getHutName();
    public abstract BuildingEntry getBuildingEntry();

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TileEntityColonyBuilding(pos, state); }

    /** Registers the building of a hut just placed (by a build tool) with its style pack and blueprint path. */
    public void onBlockPlacedByBuildTool(Level level, BlockPos pos, BlockState state, Player placer, ItemStack stack,
                                         RotationMirror rotation, String pack, String blueprintPath) {
        IColony colony = IColonyManager.getInstance().getColonyByPosFromWorld(level, pos);
        if (colony == null || !(level.getBlockEntity(pos) instanceof TileEntityColonyBuilding tile)) return;
        IBuilding building = ((Colony) colony).getServerBuildingManager().addNewBuilding(tile);
        ((com.minecolonies.core.colony.buildings.AbstractBuilding) building).setStructure(pack, blueprintPath, rotation);
    }

    /**
     * Pastes the blueprint at pos (its primary offset on pos), registers the hut and marks it built at the level the
     * blueprint path names (its trailing digit). False when pos lies outside any colony.
     */
    public boolean setup(ServerPlayer player, Level level, BlockPos pos, Blueprint blueprint, RotationMirror rotation,
                         boolean fancyPlacement, String pack, String blueprintPath) {
        if (IColonyManager.getInstance().getColonyByPosFromWorld(level, pos) == null) return false;
        BlockPos origin = pos.subtract(blueprint.getPrimaryBlockOffset());
        for (int x = 0; x < blueprint.getSizeX(); x++)
            for (int y = 0; y < blueprint.getSizeY(); y++)
                for (int z = 0; z < blueprint.getSizeZ(); z++) {
                    BlockPos local = new BlockPos(x, y, z);
                    BlockState state = blueprint.getBlockState(local);
                    if (state != null && !local.equals(blueprint.getPrimaryBlockOffset())) level.setBlockAndUpdate(origin.offset(x, y, z), state);
                }
        level.setBlockAndUpdate(pos, defaultBlockState());
        onBlockPlacedByBuildTool(level, pos, defaultBlockState(), player, new ItemStack(this), rotation, pack, blueprintPath);
        IBuilding building = IColonyManager.getInstance().getColonyByPosFromWorld(level, pos).getServerBuildingManager().getBuilding(pos);
        if (building == null) return false;
        String digits = blueprintPath.replaceAll("^.*?(\\d+)(\\.blueprint)?$", "$1");
        building.setBuildingLevel(digits.matches("\\d+") ? Integer.parseInt(digits) : 1);
        return true;
    }
}
