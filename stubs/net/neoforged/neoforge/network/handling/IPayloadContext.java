// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sending ServerPlayer on the server, the local player on the client. */
    Player player();

    /** Handlers already run on the single game thread, so the work runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
