// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry.ModuleProducer;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.entity.citizen.Skill;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;
import com.minecolonies.core.colony.buildings.moduleviews.WorkerBuildingModuleView;
import com.minecolonies.core.colony.buildings.workerbuildings.plantation.modules.specific.SeagrassPlantModule;

/** The module producers of MineColonies' buildings. */
public final class BuildingModules {
    private BuildingModules() {}

    /**
     * In MineColonies this producer builds the minimum-stock module and gives it a view; this stub
     * builds an empty anonymous module and passes null for the view.
     */
    public static final ModuleProducer<AbstractBuildingModule, ?> MIN_STOCK = new ModuleProducer<>("min_stock", () -> new AbstractBuildingModule() {}, null);
    /**
     * In MineColonies this producer builds the building statistics module and gives it a view;
     * this stub builds an empty anonymous module with no view.
     */
    public static final ModuleProducer<AbstractBuildingModule, ?> STATS_MODULE = new ModuleProducer<>("stats", () -> new AbstractBuildingModule() {}, null);
    public static final ModuleProducer<SettingsModule, ?> SETTINGS = new ModuleProducer<>("settings", SettingsModule::new, null);
    public static final ModuleProducer<LivingBuildingModule, ?> LIVING = new ModuleProducer<>("living", LivingBuildingModule::new, null);
    public static final ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> BUILDER_WORK =
        new ModuleProducer<>("builder_work", () -> new WorkerBuildingModule(ModJobs.builder.get(), Skill.Adaptability, Skill.Athletics, false, b -> 1), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<CourierAssignmentModule, ?> WAREHOUSE_COURIERS = new ModuleProducer<>("warehouse_couriers", CourierAssignmentModule::new, null);
    public static final ModuleProducer<WarehouseRequestQueueModule, ?> WAREHOUSE_REQUEST_QUEUE = new ModuleProducer<>("warehouse_request_queue", WarehouseRequestQueueModule::new, null);
    public static final ModuleProducer<DeliverymanAssignmentModule, WorkerBuildingModuleView> COURIER_WORK =
        new ModuleProducer<>("courier_work", () -> new DeliverymanAssignmentModule(ModJobs.delivery.get(), b -> 1), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<LumberjackAssignmentModule, WorkerBuildingModuleView> FORESTER_WORK =
        new ModuleProducer<>("forester_work", () -> new LumberjackAssignmentModule(ModJobs.lumberjack.get()), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<ItemListModule, ?> ITEMLIST_SAPLING = new ModuleProducer<>("itemlist_sapling", () -> new ItemListModule("saplings"), null);
    public static final ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> MINER_WORK =
        new ModuleProducer<>("miner_work", () -> new WorkerBuildingModule(ModJobs.miner.get(), Skill.Strength, Skill.Stamina, false, b -> 1), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> PLANTATION_WORK =
        new ModuleProducer<>("planter_work", () -> new WorkerBuildingModule(ModJobs.planter.get(), Skill.Agility, Skill.Dexterity, false, b -> 1), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<SeagrassPlantModule, ?> PLANTATION_SEAGRASS = new ModuleProducer<>("plantation_seagrass", SeagrassPlantModule::new, null);
    public static final ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> FLORIST_WORK =
        new ModuleProducer<>("florist_work", () -> new WorkerBuildingModule(ModJobs.florist.get(), Skill.Dexterity, Skill.Agility, false, b -> 1), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<ItemListModule, ?> FLORIST_ITEMS = new ModuleProducer<>("florist_items", () -> new ItemListModule("flowers"), null);
    public static final ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> KNIGHT_WORK =
        new ModuleProducer<>("knight_work", () -> new WorkerBuildingModule(ModJobs.knight.get(), Skill.Strength, Skill.Adaptability, true, b -> b.getBuildingLevel()), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<WorkerBuildingModule, WorkerBuildingModuleView> SAWMILL_WORK =
        new ModuleProducer<>("sawmill_work", () -> new WorkerBuildingModule(ModJobs.sawmill.get(), Skill.Knowledge, Skill.Dexterity, false, b -> 1), () -> WorkerBuildingModuleView::new);
    public static final ModuleProducer<AbstractCraftingBuildingModule.Crafting, CraftingModuleView> SAWMILL_CRAFT =
        new ModuleProducer<>("sawmill_craft", () -> new AbstractCraftingBuildingModule.Crafting(ModJobs.sawmill.get()), () -> CraftingModuleView::new);
}
