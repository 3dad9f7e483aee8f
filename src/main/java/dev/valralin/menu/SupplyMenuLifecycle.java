/*
 * Closes the player's supply menu session, keyed by UUID, whenever that player logs out or changes
 * dimension. Both handlers are static NeoForge listeners registered for the valralin mod id.
 */
package dev.valralin.menu;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "valralin")
public final class SupplyMenuLifecycle {
    private SupplyMenuLifecycle() {}

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SupplyMenuSessions.close(event.getEntity().getUUID());
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SupplyMenuSessions.close(event.getEntity().getUUID());
    }
}
