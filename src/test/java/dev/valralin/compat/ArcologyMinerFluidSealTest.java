/*
 * Runs a Callable inside the host with a miner hut placed and its citizen assigned. It switches
 * the hut to an Arcology miner blueprint and calls MineColonies' own shaft step twice on a stone
 * block, with water to its west and kelp to its east: first with nothing to fill with, then with
 * one dirt in the citizen's inventory. The test compares the blocks after each call: without fill
 * the shaft stays stone; with it the shaft is dug, the water is replaced by dirt and the kelp
 * stays.
 */
package dev.valralin.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.structurize.api.RotationMirror;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.jobs.JobMiner;
import com.minecolonies.core.entity.ai.workers.production.EntityAIStructureMiner;

import host.ExampleHost;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.junit.jupiter.api.Test;

class ArcologyMinerFluidSealTest {
    @Test void anArcologyMinerSealsWaterWithItsFillAndDigsOnBesideKelp() {
        // The host runs Shaft by class name, and its returned string ends the printed output.
        String out = ExampleHost.call(List.of("place miner 20 64 20", "assign 20 64 20 1"), Shaft.class.getName());
        assertTrue(out.endsWith("no fill: shaft minecraft:stone; with fill: shaft minecraft:air, water minecraft:dirt, kelp minecraft:kelp\n"), out);
    }

    /** Inside the host: MineColonies' shaft step of an Arcology miner, water west of the shaft block and kelp east of it. */
    public static final class Shaft implements Callable<String> {
        @Override public String call() throws Exception {
            var level = Minecraft.getInstance().getSingleplayerServer().overworld();
            // Colony 1 and citizen 1 are the ones made by the place and assign lines.
            var citizen = IColonyManager.getInstance().getColonyByDimension(1, level.dimension()).getCitizenManager().getCivilian(1);
            ((AbstractBuilding) citizen.getWorkBuilding()).setStructure("Arcology Horizons", "miner1.blueprint", RotationMirror.NONE);
            BlockPos shaft = new BlockPos(20, 50, 20);
            level.setBlockAndUpdate(shaft, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(shaft.west(), Blocks.WATER.defaultBlockState());
            level.setBlockAndUpdate(shaft.east(), Blocks.KELP.defaultBlockState());
            var ai = new EntityAIStructureMiner((JobMiner) citizen.getJob());
            ai.setMinerWorkingLocation(shaft);
            // getDeclaredMethod with setAccessible reaches the miner's non-public doShaftMining,
            // so the step runs without the rest of the worker's state machine.
            var dig = EntityAIStructureMiner.class.getDeclaredMethod("doShaftMining");
            dig.setAccessible(true);
            dig.invoke(ai);
            String out = "no fill: shaft " + level.getBlockState(shaft).getBlock();
            // Passing false to insertItem really inserts the dirt, giving the second call
            // something to fill with.
            ItemHandlerHelper.insertItem(citizen.getInventory(), new ItemStack(Items.DIRT), false);
            dig.invoke(ai);
            return out + "; with fill: shaft " + level.getBlockState(shaft).getBlock() + ", water " + level.getBlockState(shaft.west()).getBlock()
                + ", kelp " + level.getBlockState(shaft.east()).getBlock();
        }
    }
}
