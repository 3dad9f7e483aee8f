/*
 * Places paid temporary barrels at a development's surveyed storage positions, and later rebuilds
 * one combined inventory from the camp hut and those barrels. place validates each position and
 * posts a placement event so protection handlers can refuse it. It then spends one paid barrel
 * through a bootstrap handoff checkpointed around the block change, and tags the barrel with the
 * development id. resolve accepts only the recorded hut and barrels carrying that exact tag. View
 * lets callers mark every backing block entity changed after editing the combined inventory.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/** Temporary barrels beside the camp hut, marked with the development they belong to. */
public final class CampStorage {
    /**
     * Persistent-data key under which each placed barrel stores its development's UUID; resolve
     * compares it against the requested id.
     */
    private static final String MARKER = "valralin:preparation_storage";
    private CampStorage() {
    }

    /** The hut and its marked barrels behind one combined inventory. */
    public record View(List<BlockEntity> entities, IItemHandlerModifiable inventory) {
        public View { entities = List.copyOf(entities); }
        public void dirty() { entities.forEach(BlockEntity::setChanged); }
    }

    /** Places the paid temporary barrels; each handoff is checkpointed before and after the barrel is set. */
    static void place(ServerLevel level, ServerPlayer owner, UUID id) {
        var data = RemoteDevelopmentData.get(level);
        var r = data.find(id).orElseThrow();
        var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
        for (var pos : r.draft().preparation().orElseThrow().storage()) {
            // The position must still pass the dry check and hold no live, non-spectator entity
            // inside its one-block box.
            if (!PreparedSite.dry(level, pos) || !level.getEntities((Entity) null, new AABB(pos),
                    entity -> !entity.isRemoved() && !entity.isSpectator()).isEmpty()) {
                throw new IllegalStateException("Surveyed storage space changed");
            }
            // The anonymous subclass reports a barrel as both the placed block and the state, so
            // listeners judge a barrel placement by the owner against the block below.
            var event = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos), level.getBlockState(pos.below()), owner) {
                @Override public BlockState getPlacedBlock() {
                    return Blocks.BARREL.defaultBlockState();
                }

                @Override public BlockState getState() {
                    return Blocks.BARREL.defaultBlockState();
                }
            };
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) throw new IllegalStateException("Temporary storage placement is protected");
            var key = new RemoteModels.ItemKey(new ItemStack(Items.BARREL));
            if (FoundingPlacement.remaining(level, id).getOrDefault(key, 0) < 1) {
                throw new IllegalStateException("Missing paid temporary barrel");
            }
            // The handoff is begun and checkpointed before the world changes, then finished and
            // checkpointed after, so saved data records which side of the block change a stop
            // happened on; positions handled before a thrown exception stay placed.
            data.beginBootstrapHandoff(id, key, 1);
            data.checkpoint(level);
            if (!level.setBlockAndUpdate(pos, Blocks.BARREL.defaultBlockState())
                    || !(level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel)) {
                throw new IllegalStateException("Temporary barrel placement failed");
            }
            barrel.getPersistentData().putUUID(MARKER, id);
            barrel.setChanged();
            NativeFoundingCheckpoint.save(level, colony);
            data.finishBootstrapHandoff(id);
            data.checkpoint(level);
        }
    }

    /** Combines the hut inventory with the barrels marked for this development. */
    public static View resolve(ServerLevel level, UUID id, TileEntityColonyBuilding hut) {
        var p = RemoteDevelopmentData.get(level).find(id).orElseThrow().draft().preparation().orElseThrow();
        if (!hut.getBlockPos().equals(p.camp()) || level.getBlockEntity(p.camp()) != hut) {
            throw new IllegalStateException("Temporary hut changed");
        }
        var entities = new ArrayList<BlockEntity>();
        var handlers = new ArrayList<IItemHandlerModifiable>();
        entities.add(hut);
        handlers.add(hut.getInventory());
        for (var pos : p.storage()) {
            // An unloaded chunk counts as unavailable instead of being read.
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel)
                    || !barrel.getPersistentData().hasUUID(MARKER)
                    || !id.equals(barrel.getPersistentData().getUUID(MARKER))) {
                throw new IllegalStateException("Original temporary storage unavailable; contents retained");
            }
            entities.add(barrel);
            handlers.add(new InvWrapper(barrel));
        }
        // Slots are ordered hut first, then barrels in surveyed order, so combined slot indices
        // follow that order.
        return new View(entities, new CombinedInvWrapper(handlers.toArray(IItemHandlerModifiable[]::new)));
    }
}
