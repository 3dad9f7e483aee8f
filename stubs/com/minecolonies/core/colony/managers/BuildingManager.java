// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;

/** The colony's buildings by position (MineColonies' RegisteredStructureManager). */
public class BuildingManager {
    private final Colony colony;
    private final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();

    public BuildingManager(Colony colony) { this.colony = colony; }

    public IBuilding getBuilding(BlockPos pos) { return pos == null ? null : buildings.get(pos); }
    public Map<BlockPos, IBuilding> getBuildings() { return Collections.unmodifiableMap(buildings); }

    public List<IWareHouse> getWareHouses() {
        List<IWareHouse> result = new ArrayList<>();
        for (IBuilding b : buildings.values()) if (b instanceof IWareHouse w) result.add(w);
        return result;
    }

    public IBuilding getTownHall() {
        for (IBuilding b : buildings.values()) if (b instanceof BuildingTownHall) return b;
        return null;
    }

    /** A hut may go where the colony owns the chunk, no other building stands and the player may place huts. */
    public boolean canPlaceAt(Block block, BlockPos pos, Player player) {
        return block instanceof AbstractBlockHut<?> && !buildings.containsKey(pos) && colony.owns(new ChunkPos(pos))
            && colony.getPermissions().hasPermission(player, com.minecolonies.api.colony.permissions.Action.PLACE_HUTS)
            && (block != ModBlocks_townHall() || getTownHall() == null);
    }

    private static Block ModBlocks_townHall() { return com.minecolonies.api.blocks.ModBlocks.blockHutTownHall; }

    /** Registers the building for a hut tile entity (MineColonies does this when the hut block is placed). */
    public IBuilding addNewBuilding(TileEntityColonyBuilding tile) {
        BlockPos pos = tile.getBlockPos().immutable();
        IBuilding existing = buildings.get(pos);
        if (existing != null) return existing;
        BuildingEntry entry = ((AbstractBlockHut<?>) tile.getBlockState().getBlock()).getBuildingEntry();
        AbstractBuilding building = entry.produceBuilding(pos, colony);
        building.setTileEntity(tile);
        tile.setColonyId(colony.getID());
        buildings.put(pos, building);
        building.onCreated();
        colony.markDirty();
        return building;
    }

    public void removeBuilding(IBuilding building) {
        if (buildings.remove(building.getPosition()) != null) {
            ((AbstractBuilding) building).onDestroyed();
            colony.markDirty();
        }
    }

    public ListTag write(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (IBuilding b : buildings.values()) {
            CompoundTag tag = b.serializeNBT(provider);
            tag.putString("type", b.getBuildingType().getRegistryName().toString());
            list.add(tag);
        }
        return list;
    }

    public void read(ListTag list, HolderLookup.Provider provider) {
        buildings.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            BuildingEntry entry = com.minecolonies.apiimp.CommonMinecoloniesAPIImpl.BUILDING_REGISTRY.get(ResourceLocation.parse(tag.getString("type")));
            if (entry == null) continue;
            AbstractBuilding building = entry.produceBuilding(BlockPos.of(tag.getLong("location")), colony);
            buildings.put(building.getPosition(), building);
            building.deserializeNBT(provider, tag);
            if (colony.getWorld().getBlockEntity(building.getPosition()) instanceof TileEntityColonyBuilding tile) building.setTileEntity(tile);
        }
    }
}
