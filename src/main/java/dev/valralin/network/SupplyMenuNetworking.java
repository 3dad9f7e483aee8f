/*
 * Registers the supply menu's request and reply payloads under one version string and routes them.
 * Each request is answered on the main game thread by SupplyMenuSessions.handle, and the result is
 * sent back to the same player. On the client, each reply is queued onto the main thread and
 * passed to clientReceiver.
 */
package dev.valralin.network;

import dev.valralin.menu.SupplyMenuSessions;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "valralin", bus = EventBusSubscriber.Bus.MOD)
public final class SupplyMenuNetworking {
    /**
     * Starts as a no-op, so client replies are discarded until other code assigns a consumer.
     */
    public static Consumer<SupplyMenuPayloads.MenuReply> clientReceiver = reply -> { };

    private SupplyMenuNetworking() {}

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar("supply-menu-3");
        registrar.playToServer(SupplyMenuPayloads.MenuRequest.TYPE, SupplyMenuPayloads.MenuRequest.CODEC,
                (request, context) -> context.enqueueWork(() -> {
                    // A request whose context has no server player gets no reply.
                    if (context.player() instanceof ServerPlayer player) {
                        PacketDistributor.sendToPlayer(player, SupplyMenuSessions.handle(player, request));
                    }
                }));
        registrar.playToClient(SupplyMenuPayloads.MenuReply.TYPE, SupplyMenuPayloads.MenuReply.CODEC,
                (reply, context) -> context.enqueueWork(() -> clientReceiver.accept(reply)));
    }
}
