/*
 * Checks that a position holds a completed MineColonies hut registered to a given colony, and
 * summarises it as a BuildingFacts value. That value holds a building reference with the blueprint
 * bounds, the sorted containers of a warehouse anchored there, and a fingerprint string. Comparing
 * fingerprints from two inspections shows whether a hut's blueprint, level, block entity object or
 * containers changed.
 */
package dev.valralin.menu;

import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.outpost.OutpostRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Server-only hut identity validation. */
public final class NativeMenuBuildings {
    private NativeMenuBuildings() {}

    public record BuildingFacts(OutpostRecord.BuildingRef reference, List<BlockPos> racks, String fingerprint) {}

    /**
     * Throws IllegalArgumentException with a player-facing message if the colony is missing in
     * this dimension, the anchor chunk is not loaded, or the hut is unfinished or unregistered.
     */
    public static BuildingFacts inspect(ServerLevel level, int colonyId, BlockPos anchor) {
        var c = IColonyManagerHolder.colonies().getColonyByDimension(colonyId, level.dimension());
        if (c == null || !level.hasChunkAt(anchor))
            throw new IllegalArgumentException("Hut is unavailable; visit it and try again");
        var b = c.getServerBuildingManager().getBuilding(anchor);
        // The block entity must point back to this exact building object, so a stale or foreign
        // tile at the anchor is rejected.
        if (b == null || b.getBuildingLevel() < 1 || !(level.getBlockEntity(anchor) instanceof TileEntityColonyBuilding tile)
                || tile.getBuilding() != b)
            throw new IllegalArgumentException("Choose a completed, registered hut");
        var corners = b.getCorners();
        if (corners == null || corners.getA() == null || corners.getB() == null)
            throw new IllegalArgumentException("Hut blueprint bounds are unavailable");
        var area = BoundingBox.fromCorners(corners.getA(), corners.getB());
        var ref = new OutpostRecord.BuildingRef(anchor, BuiltInRegistries.BLOCK.getKey(level.getBlockState(anchor).getBlock()),
                b.getStructurePack(), b.getBlueprintPath(), area);
        var containers = new ArrayList<BlockPos>();
        // Only a warehouse anchored exactly here adds containers, so any other hut gets an empty
        // list.
        for (var w : c.getServerBuildingManager().getWareHouses())
            if (w.getPosition().equals(anchor)) containers.addAll(w.getContainers());
        // Sorting by packed position makes the list, and so the fingerprint, independent of
        // container iteration order.
        containers.sort(Comparator.comparingLong(BlockPos::asLong));
        // identityHashCode ties the fingerprint to this tile object, so a replaced block entity
        // usually changes the string even when its data is identical.
        var sealed = ref.type() + ":" + b.getStructurePack() + ":" + b.getBlueprintPath() + ":" + area + ":" + b.getBuildingLevel()
                + ":" + System.identityHashCode(tile) + ":" + containers;
        return new BuildingFacts(ref, List.copyOf(containers), anchor + ":" + sealed);
    }

    private static final class IColonyManagerHolder {
        private IColonyManagerHolder() {}

        static com.minecolonies.api.colony.IColonyManager colonies() {
            return com.minecolonies.api.colony.IColonyManager.getInstance();
        }
    }
}
