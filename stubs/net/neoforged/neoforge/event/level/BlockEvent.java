// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; this.state = state; }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** Posted before a player breaks a block; cancelling keeps the block. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) { super(level, pos, state); this.player = player; }

        public Player getPlayer() { return player; }
    }

    /** Posted before an entity places a block at the snapshot's position; cancelling prevents it. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final BlockSnapshot snapshot;
        private final Entity entity;

        /**
         * Drops placedAgainst, which NeoForge keeps.
         */
        public EntityPlaceEvent(BlockSnapshot snapshot, BlockState placedAgainst, Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), snapshot.getState());
            this.snapshot = snapshot; this.entity = entity;
        }

        public Entity getEntity() { return entity; }
        /**
         * Read live each call; NeoForge stores the placed state at construction.
         */
        public BlockState getPlacedBlock() { return snapshot.getLevel().getBlockState(snapshot.getPos()); }
    }
}
