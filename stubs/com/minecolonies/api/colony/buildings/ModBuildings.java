// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.views.EmptyView;
import com.minecolonies.core.colony.buildings.workerbuildings.*;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** MineColonies' building types, registered in CommonMinecoloniesAPIImpl.BUILDING_REGISTRY. */
public final class ModBuildings {
    private ModBuildings() {}

    public static final Supplier<BuildingEntry> townHall = entry("townhall", ModBlocks.blockHutTownHall, BuildingTownHall::new, BuildingModules.SETTINGS);
    public static final Supplier<BuildingEntry> builder = entry("builder", ModBlocks.blockHutBuilder, BuildingBuilder::new,
        BuildingModules.BUILDER_WORK, BuildingModules.SETTINGS);
    public static final Supplier<BuildingEntry> wareHouse = entry("warehouse", ModBlocks.blockHutWareHouse, BuildingWareHouse::new,
        BuildingModules.WAREHOUSE_COURIERS, BuildingModules.WAREHOUSE_REQUEST_QUEUE, BuildingModules.SETTINGS);
    public static final Supplier<BuildingEntry> deliveryman = entry("deliveryman", ModBlocks.blockHutDeliveryman, BuildingDeliveryman::new, BuildingModules.COURIER_WORK);
    public static final Supplier<BuildingEntry> home = entry("residence", ModBlocks.blockHutHome, BuildingHome::new, BuildingModules.LIVING);
    public static final Supplier<BuildingEntry> lumberjack = entry("lumberjack", ModBlocks.blockHutLumberjack, BuildingLumberjack::new,
        BuildingModules.FORESTER_WORK, BuildingModules.ITEMLIST_SAPLING, BuildingModules.SETTINGS);
    public static final Supplier<BuildingEntry> miner = entry("miner", ModBlocks.blockHutMiner, BuildingMiner::new, BuildingModules.MINER_WORK, BuildingModules.SETTINGS);
    public static final Supplier<BuildingEntry> plantation = entry("plantation", ModBlocks.blockHutPlantation, BuildingPlantation::new,
        BuildingModules.PLANTATION_WORK, BuildingModules.PLANTATION_SEAGRASS, BuildingModules.SETTINGS);
    public static final Supplier<BuildingEntry> florist = entry("florist", ModBlocks.blockHutFlorist, BuildingFlorist::new,
        BuildingModules.FLORIST_WORK, BuildingModules.FLORIST_ITEMS);
    public static final Supplier<BuildingEntry> barracks = entry("barracks", ModBlocks.blockHutBarracks, BuildingBarracks::new);
    public static final Supplier<BuildingEntry> barracksTower = entry("barrackstower", ModBlocks.blockHutBarracksTower, BuildingBarracksTower::new, BuildingModules.KNIGHT_WORK);
    public static final Supplier<BuildingEntry> sawmill = entry("sawmill", ModBlocks.blockHutSawmill, BuildingSawmill::new,
        BuildingModules.SAWMILL_WORK, BuildingModules.SAWMILL_CRAFT);

    private static Supplier<BuildingEntry> entry(String name, AbstractBlockHut<?> block, BiFunction<IColony, BlockPos, AbstractBuilding> producer,
                                                BuildingEntry.ModuleProducer<?, ?>... modules) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecolonies", name);
        BuildingEntry.Builder b = new BuildingEntry.Builder().setBuildingBlock(block).setBuildingProducer(producer)
            .setBuildingViewProducer(() -> EmptyView::new).setRegistryName(id);
        for (var m : modules) b.addBuildingModuleProducer(m);
        // The entry is registered when this class loads, and the returned supplier only hands back
        // that fixed entry; MineColonies instead registers building entries through a deferred
        // register and fills its holders during registration.
        BuildingEntry entry = Registry.register(CommonMinecoloniesAPIImpl.BUILDING_REGISTRY, id, b.createBuildingEntry());
        return () -> entry;
    }
}
