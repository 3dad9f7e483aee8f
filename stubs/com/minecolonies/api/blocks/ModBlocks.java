// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.blocks;

import com.minecolonies.api.items.ItemBlockHut;
import com.minecolonies.core.blocks.huts.BlockHut;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** MineColonies' hut blocks, registered (with their hut items) as minecolonies:blockhut... on first use. */
public final class ModBlocks {
    private ModBlocks() {}

    private static final List<AbstractBlockHut<?>> HUTS = new ArrayList<>();
    public static final BlockHut blockHutTownHall = hut("blockhuttownhall", "townhall");
    public static final BlockHut blockHutBuilder = hut("blockhutbuilder", "builder");
    public static final BlockHut blockHutWareHouse = hut("blockhutwarehouse", "warehouse");
    public static final BlockHut blockHutDeliveryman = hut("blockhutdeliveryman", "deliveryman");
    public static final BlockHut blockHutHome = hut("blockhutcitizen", "residence");
    public static final BlockHut blockHutLumberjack = hut("blockhutlumberjack", "lumberjack");
    public static final BlockHut blockHutMiner = hut("blockhutminer", "miner");
    public static final BlockHut blockHutPlantation = hut("blockhutplantation", "plantation");
    public static final BlockHut blockHutFlorist = hut("blockhutflorist", "florist");
    public static final BlockHut blockHutBarracks = hut("blockhutbarracks", "barracks");
    public static final BlockHut blockHutBarracksTower = hut("blockhutbarrackstower", "barrackstower");
    public static final BlockHut blockHutSawmill = hut("blockhutsawmill", "sawmill");

    /**
     * Registers the block and its hut item straight into the vanilla registries the moment this
     * class first loads, unlike MineColonies, which registers its huts through NeoForge deferred
     * registers during registration.
     */
    private static BlockHut hut(String name, String building) {
        BlockHut block = new BlockHut(name, building);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecolonies", name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        Registry.register(BuiltInRegistries.ITEM, id, new ItemBlockHut(block, new Item.Properties()));
        HUTS.add(block);
        return block;
    }

    public static List<AbstractBlockHut<?>> getHuts() { return List.copyOf(HUTS); }
}
