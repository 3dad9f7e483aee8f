// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Lifecycle events run on the host's single thread, so enqueued work runs at once, in call order. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // NeoForge instead defers it past parallel dispatch.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
