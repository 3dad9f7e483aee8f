/*
 * Registers the valralin:mayor job, whose entry builds JobMayor instances with the default job
 * view, and adds a Mayor terminal module producer to the builder's hut. initialize attaches the
 * deferred register to the mod event bus, so it has to run before registration fires.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.buildings.ModBuildings;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.jobs.views.DefaultJobView;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the Mayor job and adds the Mayor terminal module to the builder's hut. */
public final class MayorJobRegistration {
    private MayorJobRegistration() {}

    private static final DeferredRegister<JobEntry> JOBS = DeferredRegister.create(
        CommonMinecoloniesAPIImpl.JOBS, "valralin");
    public static final DeferredHolder<JobEntry, JobEntry> MAYOR = JOBS.register(
        "mayor",
        () -> new JobEntry.Builder()
            .setJobProducer(JobMayor::new)
            .setJobViewProducer(() -> DefaultJobView::new)
            .setRegistryName(ResourceLocation.fromNamespaceAndPath("valralin", "mayor"))
            .createJobEntry());
    private static final BuildingEntry.ModuleProducer TERMINAL = new BuildingEntry.ModuleProducer(
        "valralin:mayor_terminal", MayorTerminalModule::new, null);

    public static void initialize(IEventBus bus) {
        JOBS.register(bus);
        // The list is changed inside enqueueWork because common setup handlers can run in
        // parallel, and the queued work runs afterwards on the main thread. Each call to
        // initialize appends the producer again.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() ->
            ModBuildings.builder.get().getModuleProducers().add(TERMINAL)));
    }
}
