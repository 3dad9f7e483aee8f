/*
 * Combines a supply hut's own inventory with the inventories of its registered racks into one item
 * handler, and refuses the whole result with Unavailable rather than returning a partial set. It
 * refuses when the hut or any rack position is unloaded, more than 128 positions are registered, a
 * rack's chunk claim belongs to another colony, or hut and rack resolve to different or blocked
 * courier districts. resolve builds a View holding the hut followed by its racks in sorted
 * position order, the same order as the combined slots. Later, View.validate re-checks each
 * captured block entity and re-runs resolve, so a holder of a View can detect changes between
 * capture and use.
 */
package dev.valralin.supply;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import com.minecolonies.core.tileentities.TileEntityRack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/** Resolves every courier-authorized rack inventory of a supply hut into one combined inventory. */
public final class WarehouseInventory {
    private WarehouseInventory() {}

    /** Reason distinct from malformed custody: the warehouse cannot be used right now. */
    public static final class Unavailable extends IllegalStateException {
        /**
         * Being an IllegalStateException subtype, it is also caught by a plain catch of
         * IllegalStateException; catch it first to tell a retryable state apart from the mismatch
         * errors thrown by validate.
         */
        public Unavailable(String message) {
            super(message);
        }
    }

    /** Ordered combined inventory and its source block entities. */
    public record View(TileEntityColonyBuilding hut, List<BlockEntity> entities,
                       IItemHandlerModifiable inventory) {
        public View {
            // The list is fixed at capture time, so the comparison in validate is made against
            // exactly what resolve saw; List.copyOf also rejects null elements.
            entities = List.copyOf(entities);
        }

        /** Checks that the source blocks are unchanged and that a fresh resolution still matches. */
        public void validate(ServerLevel level) {
            // Uses reference comparison, so a new block entity instance at the same position fails
            // even if it is of the same type, and so does an unloaded chunk.
            for (BlockEntity entity : entities) {
                if (!level.hasChunkAt(entity.getBlockPos())
                        || level.getBlockEntity(entity.getBlockPos()) != entity) {
                    throw new IllegalStateException("Warehouse inventory changed during handoff");
                }
            }
            // Any Unavailable thrown by the fresh resolve propagates unchanged; the slot total is
            // compared as well, so a rack whose inventory changed size also fails.
            View current = resolve(level, hut);
            if (!current.entities().equals(entities)
                    || current.inventory().getSlots() != inventory.getSlots()) {
                throw new IllegalStateException("Warehouse racks changed during handoff");
            }
        }
    }

    /**
     * Rejects maximum size or any unloaded/claim mismatch instead of choosing a visible subset.
     */
    public static View resolve(ServerLevel level, TileEntityColonyBuilding hut) {
        // The hut must be loaded and still be the same instance the level holds at its position.
        if (!level.hasChunkAt(hut.getBlockPos())
                || level.getBlockEntity(hut.getBlockPos()) != hut) {
            throw new Unavailable("Supply hut unavailable");
        }
        List<BlockEntity> entities = new ArrayList<>();
        List<IItemHandlerModifiable> inventories = new ArrayList<>();
        // The hut goes first, so its slots take the lowest combined indices: with a hut of h slots
        // and racks of 27, the first sorted rack covers indices h to h+26.
        entities.add(hut);
        inventories.add(hut.getInventory());
        // A building that is not a warehouse yields a view with only the hut inventory.
        if (hut.getBuilding() instanceof BuildingWareHouse warehouse) {
            // Deduplicating and sorting makes the result independent of the container list's order
            // and stops a rack from being combined twice, so two resolves of an unchanged
            // warehouse compare equal in validate.
            List<BlockPos> positions = warehouse.getContainers().stream()
                    .filter(p -> !p.equals(hut.getBlockPos())).distinct().sorted().toList();
            // The limit counts distinct non-hut positions, including ones that turn out not to be
            // racks, so 129 such positions fail.
            if (positions.size() > 128) {
                throw new Unavailable("Warehouse has too many registered containers");
            }
            for (BlockPos pos : positions) {
                if (!level.hasChunkAt(pos)) {
                    throw new Unavailable("Waiting for warehouse racks to load");
                }
                // A loaded position holding no rack is skipped without error.
                if (!(level.getBlockEntity(pos) instanceof TileEntityRack rack)) {
                    continue;
                }
                IChunkClaimData claim = IColonyManager.getInstance()
                        .getClaimData(level.dimension(), new ChunkPos(pos));
                // A chunk with no claim data fails just like one claimed by another colony.
                if (claim == null || claim.getOwningColony() != warehouse.getColony().getID()) {
                    throw new Unavailable("Warehouse rack claim changed");
                }
                var home = NativeCourierDistricts.resolve(level, warehouse.getColony().getID(), hut.getBlockPos());
                var target = NativeCourierDistricts.resolve(level, warehouse.getColony().getID(), pos);
                // Both ends must be non-blocked and must resolve to an equal district.
                if (home.status() == CourierDistrictPolicy.Status.BLOCKED
                        || target.status() == CourierDistrictPolicy.Status.BLOCKED
                        || !home.district().equals(target.district())) {
                    throw new Unavailable("Warehouse rack crosses settlement boundary");
                }
                entities.add(rack);
                inventories.add(rack.getInventory());
            }
        }
        // CombinedInvWrapper joins the slots in array order, which matches the entities list.
        return new View(hut, entities,
                new CombinedInvWrapper(inventories.toArray(IItemHandlerModifiable[]::new)));
    }
}
