// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.blueprints.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blueprint file format of this stand-in (a .blueprint file is this tag written with NbtIo.writeCompressed):
 * int size_x, size_y, size_z; list palette of compounds {Name: block id}; int array blocks of palette
 * indices, index (y * size_z + z) * size_x + x; int array primary_offset [x, y, z] (the hut anchor);
 * list tile_entities of block entity compounds with relative int x, y, z.
 */
public final class BlueprintUtil {
    private BlueprintUtil() {}

    public static CompoundTag writeBlueprintToNBT(Blueprint bp) {
        CompoundTag tag = new CompoundTag();
        int sx = bp.getSizeX(), sy = bp.getSizeY(), sz = bp.getSizeZ();
        tag.putInt("size_x", sx); tag.putInt("size_y", sy); tag.putInt("size_z", sz);
        ListTag palette = new ListTag();
        for (BlockState state : bp.palette) {
            CompoundTag entry = new CompoundTag();
            // Only the block id is written, so block properties are lost and reading gives the
            // default state; Structurize stores the whole state.
            entry.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            palette.add(entry);
        }
        tag.put("palette", palette);
        int[] blocks = new int[sx * sy * sz];
        ListTag entities = new ListTag();
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            BlockPos pos = new BlockPos(x, y, z);
            blocks[(y * sz + z) * sx + x] = bp.palette.indexOf(bp.getBlockState(pos));
            CompoundTag entity = bp.getTileEntities()[y][z][x];
            if (entity != null) {
                entity = entity.copy();
                entity.putInt("x", x); entity.putInt("y", y); entity.putInt("z", z);
                entities.add(entity);
            }
        }
        tag.putIntArray("blocks", blocks);
        BlockPos anchor = bp.getPrimaryBlockOffset();
        tag.putIntArray("primary_offset", new int[] {anchor.getX(), anchor.getY(), anchor.getZ()});
        tag.put("tile_entities", entities);
        return tag;
    }

    public static Blueprint readBlueprintFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        int sx = tag.getInt("size_x"), sy = tag.getInt("size_y"), sz = tag.getInt("size_z");
        Blueprint bp = new Blueprint((short) sx, (short) sy, (short) sz, registries);
        List<BlockState> palette = new ArrayList<>();
        for (Tag entry : tag.getList("palette", Tag.TAG_COMPOUND))
            palette.add(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(((CompoundTag) entry).getString("Name"))).defaultBlockState());
        int[] blocks = tag.getIntArray("blocks");
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++)
            bp.addBlockState(new BlockPos(x, y, z), palette.get(blocks[(y * sz + z) * sx + x]));
        for (Tag entry : tag.getList("tile_entities", Tag.TAG_COMPOUND)) {
            CompoundTag entity = (CompoundTag) entry;
            bp.getTileEntities()[entity.getInt("y")][entity.getInt("z")][entity.getInt("x")] = entity;
        }
        int[] anchor = tag.getIntArray("primary_offset");
        if (anchor.length == 3) bp.setCachePrimaryOffset(new BlockPos(anchor[0], anchor[1], anchor[2]));
        return bp;
    }
}
