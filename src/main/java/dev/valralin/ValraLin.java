/*
 * Registers the mod: its constructor passes the mod container and mod event bus to RemoteRuntime,
 * and once loading completes it queues MineColoniesBridge.verifyLoaded to run on the main thread.
 */
package dev.valralin;

import dev.valralin.integration.MineColoniesBridge;
import dev.valralin.remote.RemoteRuntime;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

@Mod(ValraLin.ID)
public final class ValraLin {

    public static final String ID = "valralin";

    public ValraLin(final IEventBus bus, final ModContainer container) {
        RemoteRuntime.initialize(container, bus);
        bus.addListener((FMLLoadCompleteEvent event) ->
            event.enqueueWork(MineColoniesBridge::verifyLoaded));
    }
}
