/*
 * Handles Arcology barracks whose towers are separate colony buildings. signature gathers the
 * barracks level and each tower's position, level and corners into a list that changes whenever
 * any of these changes. protect returns a copy of the barracks blueprint in which the cells
 * covered by tower buildings hold the structurize substitution block and no tile entity. When the
 * pack, colony or building checks fail, signature returns an empty list and protect returns its
 * input.
 */
package dev.valralin.integration;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.blueprints.v1.BlueprintUtil;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.util.NBTUtils;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBarracks;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBarracksTower;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class BarracksTowerPreservation {
    private BarracksTowerPreservation() {}

    /**
     * The pack test is a case-insensitive substring match on "arcology". Towers not registered as
     * BuildingBarracksTower are left out, and two signatures are equal only when levels and
     * corners match in the same tower order.
     */
    public static List<Object> signature(ServerLevel level, BlockPos anchor, Blueprint source) {
        if (source.getPackName() == null || !source.getPackName().toLowerCase(Locale.ROOT).contains("arcology")) return List.of();
        var colony = IColonyManager.getInstance().getColonyByPosFromWorld(level, anchor);
        if (colony == null
            || !(colony.getServerBuildingManager().getBuilding(anchor) instanceof BuildingBarracks parent)) return List.of();
        var result = new ArrayList<Object>();
        result.add(parent.getBuildingLevel());
        for (var tower : parent.getTowers()) {
            if (colony.getServerBuildingManager().getBuilding(tower) instanceof BuildingBarracksTower child) {
                var corners = child.getCorners();
                result.add(List.of(tower, child.getBuildingLevel(), corners.getA(), corners.getB()));
            }
        }
        return result;
    }

    /**
     * Needs a non-null Arcology blueprint, a barracks of level 1 or more at the anchor, and the
     * barracks hut block at the blueprint's primary offset.
     */
    public static Blueprint protect(ServerLevel level, BlockPos anchor, Blueprint source) {
        if (source == null || source.getPackName() == null
            || !source.getPackName().toLowerCase(Locale.ROOT).contains("arcology")) return source;
        var colony = IColonyManager.getInstance().getColonyByPosFromWorld(level, anchor);
        if (colony == null
            || !(colony.getServerBuildingManager().getBuilding(anchor) instanceof BuildingBarracks parent)
            || parent.getBuildingLevel() < 1) return source;
        if (source.getBlockState(source.getPrimaryBlockOffset()).getBlock() != ModBlocks.blockHutBarracks) return source;
        var protectedPositions = new HashSet<BlockPos>();
        // This is the world position of the blueprint's (0,0,0) cell: anchor (100,64,200) with
        // offset (5,0,5) gives origin (95,64,195).
        var origin = anchor.subtract(source.getPrimaryBlockOffset());
        for (var pos : parent.getTowers()) {
            if (!(colony.getServerBuildingManager().getBuilding(pos) instanceof BuildingBarracksTower tower)
                || tower.getBuildingLevel() < 1) continue;
            if (!NBTUtils.readBlockPos(tower.serializeNBT(level.registryAccess()), "pos").equals(anchor)) continue;
            var corners = tower.getCorners();
            var min = corners.getA();
            var max = corners.getB();
            // Corners may come in either order, so each axis takes min and max and then clamps
            // them to the blueprint's world box; for example, tower x from 90 to 98 with origin x
            // 95 and size 20 gives 95 to 98.
            var minX = Math.max(Math.min(min.getX(), max.getX()), origin.getX());
            var maxX = Math.min(Math.max(min.getX(), max.getX()), origin.getX() + source.getSizeX() - 1);
            var minY = Math.max(Math.min(min.getY(), max.getY()), origin.getY());
            var maxY = Math.min(Math.max(min.getY(), max.getY()), origin.getY() + source.getSizeY() - 1);
            var minZ = Math.max(Math.min(min.getZ(), max.getZ()), origin.getZ());
            var maxZ = Math.min(Math.max(min.getZ(), max.getZ()), origin.getZ() + source.getSizeZ() - 1);
            for (var x = minX; x <= maxX; x++) {
                for (var y = minY; y <= maxY; y++) {
                    for (var z = minZ; z <= maxZ; z++) {
                        var worldPos = new BlockPos(x, y, z);
                        // The anchor itself is skipped so the hut block is never substituted, and
                        // positions are stored relative to the blueprint.
                        if (!worldPos.equals(anchor)) protectedPositions.add(worldPos.subtract(origin));
                    }
                }
            }
        }
        // With no overlapping tower cells, no copy is made.
        if (protectedPositions.isEmpty()) return source;
        // The NBT round trip gives a separate blueprint whose edits do not touch source; the name,
        // file name, path and pack name are then set from the source.
        var copy = BlueprintUtil.readBlueprintFromNBT(BlueprintUtil.writeBlueprintToNBT(source), level.registryAccess());
        copy.setName(source.getName()).setFileName(source.getFileName()).setFilePath(source.getFilePath())
            .setPackName(source.getPackName());
        var keep = com.ldtteam.structurize.blocks.ModBlocks.blockSubstitution.get().defaultBlockState();
        for (var pos : protectedPositions) {
            // The tile entity array is indexed [y][z][x]; clearing a cell drops any block entity
            // data at a substituted position.
            copy.getTileEntities()[pos.getY()][pos.getZ()][pos.getX()] = null;
            copy.addBlockState(pos, keep);
        }
        copy.setCachePrimaryOffset(source.getPrimaryBlockOffset());
        return copy;
    }
}
