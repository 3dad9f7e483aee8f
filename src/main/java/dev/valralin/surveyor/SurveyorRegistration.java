/*
 * Declares deferred registries for the hut block, its item, the surveyor job and the surveyor
 * building, and connects them to the mod event bus. The building entry combines the worker and
 * menu module producers with MineColonies' minimum-stock and statistics modules. initialize must
 * be given the mod bus so the four registers are attached. It also adds the hut block to
 * MineColonies' building tile entity type and, during common setup, gives the surveyor the
 * unemployed citizen sounds when none are set.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.Skill;
import com.minecolonies.api.items.ItemBlockHut;
import com.minecolonies.api.sounds.ModSoundEvents;
import com.minecolonies.api.tileentities.MinecoloniesTileEntities;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.colony.buildings.moduleviews.WorkerBuildingModuleView;
import com.minecolonies.core.colony.buildings.views.EmptyView;
import com.minecolonies.core.colony.jobs.views.DefaultJobView;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the Surveyor hut, job and building with MineColonies. */
public final class SurveyorRegistration {
    private SurveyorRegistration() {}

    /**
     * All four registers use the namespace valralin, so the block and item both become
     * valralin:blockhutsurveyor.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "valralin");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "valralin");
    private static final DeferredRegister<BuildingEntry> BUILDINGS = DeferredRegister.create(CommonMinecoloniesAPIImpl.BUILDINGS, "valralin");
    private static final DeferredRegister<JobEntry> JOBS = DeferredRegister.create(CommonMinecoloniesAPIImpl.JOBS, "valralin");
    /** The Surveyor's hut block. */
    public static final DeferredHolder<Block, BlockHutSurveyor> HUT = BLOCKS.register("blockhutsurveyor", BlockHutSurveyor::new);
    /** The buildable MineColonies hut item required for placing the colony structure. */
    public static final DeferredHolder<Item, ItemBlockHut> ITEM = ITEMS.register("blockhutsurveyor", () -> new ItemBlockHut(HUT.get(), new Item.Properties()));
    /** The Surveyor job. */
    public static final DeferredHolder<JobEntry, JobEntry> JOB = JOBS.register("surveyor", () -> new JobEntry.Builder().setJobProducer(JobSurveyor::new)
        .setJobViewProducer(() -> DefaultJobView::new).setRegistryName(id()).createJobEntry());
    /**
     * Worker module for the surveyor job with Intelligence and Adaptability as its skills; the
     * last function returns 1 whatever building level it receives.
     */
    public static final BuildingEntry.ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> WORK =
        new BuildingEntry.ModuleProducer<>("valralin:surveyor_work", () -> new WorkerBuildingModule(JOB.get(), Skill.Intelligence, Skill.Adaptability, false, level -> 1), () -> WorkerBuildingModuleView::new);
    /**
     * Pairs the empty server module with SurveyorMenuView under the id valralin:surveyor_menu.
     */
    public static final BuildingEntry.ModuleProducer<SurveyorMenuModule, SurveyorMenuView> MENU =
        new BuildingEntry.ModuleProducer<>("valralin:surveyor_menu", SurveyorMenuModule::new, () -> SurveyorMenuView::new);
    /** The Surveyor building with its worker, menu, stock and stats modules. */
    public static final DeferredHolder<BuildingEntry, BuildingEntry> SURVEYOR = BUILDINGS.register("surveyor",
        () -> new BuildingEntry.Builder().setBuildingBlock(HUT.get()).setBuildingProducer(BuildingSurveyor::new)
            .setBuildingViewProducer(() -> EmptyView::new).setRegistryName(id()).addBuildingModuleProducer(WORK)
            .addBuildingModuleProducer(MENU)
            .addBuildingModuleProducer(BuildingModules.MIN_STOCK).addBuildingModuleProducer(BuildingModules.STATS_MODULE).createBuildingEntry());

    /**
     * Shared by JOB and SURVEYOR, so both entries use the id valralin:surveyor.
     */
    private static ResourceLocation id() {
        return ResourceLocation.fromNamespaceAndPath("valralin", "surveyor");
    }

    public static void initialize(IEventBus bus) {
        // enqueueWork runs the map update on the main thread after parallel setup. putIfAbsent
        // keeps any sounds already registered under surveyor.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> ModSoundEvents.CITIZEN_SOUND_EVENTS.putIfAbsent(
            "surveyor", ModSoundEvents.CITIZEN_SOUND_EVENTS.get("unemployed"))));
        BLOCKS.register(bus);
        ITEMS.register(bus);
        JOBS.register(bus);
        BUILDINGS.register(bus);
        // Adds the hut block to MineColonies' building block entity type, so a placed hut can
        // carry the tile entity that SurveyorAccess requires.
        bus.addListener((BlockEntityTypeAddBlocksEvent event) ->
            event.modify(MinecoloniesTileEntities.BUILDING.get(), HUT.get()));
    }
}
