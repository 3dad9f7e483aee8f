// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The payloads registered through RegisterPayloadHandlersEvent, and their in-process delivery: each payload is
 * encoded with its codec into a RegistryFriendlyByteBuf, decoded, and handed to the receiving side's handler.
 * As over a connection, a payload is not handled while its sender runs: it waits until the host passes the network
 * on (deliver, after each player line and each tick); deliveries run in send order, replies sent meanwhile included.
 */
public final class NetworkRegistry {
    private NetworkRegistry() {}

    record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {}

    private record Context(Player player) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new HashMap<>();
    private static final Queue<Runnable> QUEUE = new ArrayDeque<>();
    private static boolean delivering;

    static void register(CustomPacketPayload.Type<?> type, Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(type.id(), registration) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /** Queues the payload for the handler registered for its direction, with the receiver as the context's player. */
    public static void send(CustomPacketPayload payload, boolean toServer, Player receiver) {
        QUEUE.add(() -> deliver(payload, toServer, receiver));
    }

    /** Hands every waiting payload to its receiver, and those sent while doing so. */
    public static void deliver() {
        if (delivering) return;
        delivering = true;
        try {
            for (Runnable next; (next = QUEUE.poll()) != null; ) next.run();
        } finally {
            delivering = false;
            QUEUE.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toServer, Player receiver) {
        Registration<T> r = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (r == null || r.toServer != toServer) throw new IllegalStateException("No " + (toServer ? "server" : "client") + " handler for payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        r.codec.encode(buf, (T) payload);
        r.handler.handle(r.codec.decode(buf), new Context(receiver));
    }
}
