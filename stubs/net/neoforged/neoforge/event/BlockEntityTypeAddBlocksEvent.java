// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on mod buses after registration: adds blocks to the blocks a block entity type is valid for. */
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public void modify(BlockEntityType<?> type, Block... blocks) {
        Set<Block> valid = new HashSet<>(type.validBlocks);
        valid.addAll(List.of(blocks));
        type.validBlocks = valid;
    }
}
