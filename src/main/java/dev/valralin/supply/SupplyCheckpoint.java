/*
 * Runs an inventory handoff as write pending marker, apply, flush, then write the final state
 * through the given writer; any runtime failure latches blocked, and this class never clears it.
 */
package dev.valralin.supply;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

public final class SupplyCheckpoint {
    private final Consumer<CompoundTag> writer; private boolean blocked;
    public SupplyCheckpoint(Consumer<CompoundTag> writer) { this.writer = writer; }
    public boolean blocked() { return blocked; }
    public void commit(CompoundTag before, CompoundTag after, Runnable apply, Runnable flush) {
        if (blocked) throw new IllegalStateException("Supply handoff requires recovery");
        // Write a pending marker first so an interrupted handoff is detected on the next load
        try { CompoundTag pending = before.copy(); pending.put("pending", after.copy()); writer.accept(pending); apply.run(); flush.run(); writer.accept(after.copy()); }
        catch (RuntimeException e) { blocked = true; throw e; }
    }
}
