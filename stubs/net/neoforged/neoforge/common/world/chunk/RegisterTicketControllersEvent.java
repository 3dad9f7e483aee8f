// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on mod buses before levels load; only registered controllers may force chunks. */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    static final Map<ResourceLocation, TicketController> CONTROLLERS = new LinkedHashMap<>();

    public void register(TicketController controller) {
        if (CONTROLLERS.putIfAbsent(controller.id(), controller) != null) throw new IllegalArgumentException("Duplicate ticket controller " + controller.id());
    }
}
