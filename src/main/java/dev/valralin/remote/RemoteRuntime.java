/*
 * Wires remote settlement services into the NeoForge event buses. initialize registers server
 * configs, the chunk ticket controller, and listeners for level ticks, datapack sync, citizen
 * joins and level unload. Surveys and gathering run on every server-level tick. Remote development
 * work runs every 20 game ticks, and founding steps run every 100. A runtime exception releases
 * the level's tickets and is logged once per distinct message per level.
 */
package dev.valralin.remote;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.logging.LogUtils;

import dev.valralin.mayor.MayorJobRegistration;
import dev.valralin.recipes.RecipeCatalog;
import dev.valralin.recipes.RecipeCatalogConfig;
import dev.valralin.surveyor.GatheringService;
import dev.valralin.surveyor.SurveyService;
import dev.valralin.surveyor.SurveyorRegistration;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/** Registers remote settlement listeners, configs and ticking. */
public final class RemoteRuntime {
    private RemoteRuntime() {}

    /** Registers live remote dependencies. */
    public static void initialize(ModContainer container, IEventBus bus) {
        SurveyorRegistration.initialize(bus);
        // Runs on every post tick of a server level, unlike the throttled tick method below.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> { if (event.getLevel() instanceof ServerLevel level) { SurveyService.tick(level); GatheringService.tick(level); } });
        MayorJobRegistration.initialize(bus);
        container.registerConfig(ModConfig.Type.SERVER, RemoteLimits.SPEC);
        // The recipe config gets its own file name, while RemoteLimits uses the container's
        // default server config name.
        container.registerConfig(ModConfig.Type.SERVER, RecipeCatalogConfig.SPEC, "colony-horizons-recipes-server.toml");
        // Datapack sync invalidates cached recipes.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> RecipeCatalog.clear());
        // Registered on the mod bus so RemoteTickets.CONTROLLER is known before any ticket uses
        // it.
        bus.addListener((RegisterTicketControllersEvent event) -> event.register(RemoteTickets.CONTROLLER));
        NeoForge.EVENT_BUS.addListener(RemoteRuntime::tick);
        // Keep citizens held by founding travel or surveys out of the world.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> { if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof AbstractEntityCitizen && (FoundingTravel.blocksEntity(level, event.getEntity().getUUID()) || SurveyService.blocksEntity(level, event.getEntity().getUUID()))) event.setCanceled(true); });
        // Tickets and per-level state are released when a level unloads.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> { if (event.getLevel() instanceof ServerLevel level) { RemoteTickets.release(level); GatheringService.unload(level); SurveyService.unload(level); } });
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weak keys let unloaded levels drop out. Each value is the last logged failure text for that
     * level.
     */
    private static final Map<ServerLevel, String> FAILURES = new WeakHashMap<>();

    private static void tick(LevelTickEvent.Post event) {
        // Runs only on server levels, once every 20 game ticks.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20L != 0L) return;
        try {
            RemoteActivityService.tick(level);
            // Levels with no existing development data do nothing.
            RemoteDevelopmentData.existing(level).ifPresent(data -> data.all().forEach(record -> {
                FoundingGrantService.resumeReturns(level, record.id());
                // Travel is reconciled every second, apart from the slower founding work.
                FoundingTravel.reconcile(level, record.id());
                // Because 100 is a multiple of 20, this runs on every fifth pass, for example at
                // game times 100 and 200, and only for founding-managed records.
                if (level.getGameTime() % 100L == 0L && data.foundingManaged(record.id())) {
                    RemoteFoundingService.advance(level, record.id());
                    PreparedFounding.cleanup(level, record.id());
                    RemoteCare.tick(level, record.id());
                }
            }));
            // A clean pass clears the stored failure, so the next failure is logged even if it
            // repeats the old message.
            FAILURES.remove(level);
        } catch (RuntimeException e) {
            // Any RuntimeException stops the pass for all remaining records and releases the
            // level's tickets.
            RemoteTickets.release(level);
            // put returns the previous message, so an identical exception thrown every second is
            // logged only once.
            if (!e.toString().equals(FAILURES.put(level, e.toString()))) LOGGER.error("Remote settlements paused: {}", e.toString());
        }
    }
}
