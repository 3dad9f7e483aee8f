/*
 * Runs NativeSupplyService against a real ServerLevel in a temporary world directory. Each test
 * calls start first, which sets the world, level and service fields and founds a colony at a
 * random chunk-aligned centre. The hut helper places hut blocks and can register them as colony
 * buildings. The refused helper checks both the exception type and the start of its message. The
 * tests cover refusals by bind, link and pause, lost huts, an unreadable save file, and the travel
 * time of dispatched cargo.
 */
package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.structurize.api.RotationMirror;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** NativeSupplyService's refusals and travel time, on a colony of its own far from other tests' colonies. */
class NativeSupplyServiceTest {
    private final ItemStack log = new ItemStack(Items.OAK_LOG);
    private final UUID owner = UUID.randomUUID(), stranger = UUID.randomUUID();
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Multiplying by 16 keeps both coordinates on chunk boundaries. nextInt's upper bound is
     * exclusive, so x and z fall between 320,000 and 15,999,984.
     */
    private final BlockPos center = new BlockPos(16 * random.nextInt(20_000, 1_000_000), 64, 16 * random.nextInt(20_000, 1_000_000));
    private Path world;
    private ServerLevel level;
    private NativeSupplyService service;

    private void start(int claimRadius) throws Exception {
        world = Files.createTempDirectory("native-supply");
        // The MinecraftServer is built on the temporary directory, and the unreadable-save test
        // later writes its data file there.
        level = new ServerLevel(new MinecraftServer(world), Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(owner, "Owner"), ClientInformation.createDefault());
        int radius = ColonyManager.CLAIM_RADIUS;
        // CLAIM_RADIUS is static and shared. It is changed only around createColony and restored
        // in finally, even if founding throws.
        ColonyManager.CLAIM_RADIUS = claimRadius;
        try { ColonyManager.INSTANCE.createColony(level, center, player, "Test", "pack"); } finally { ColonyManager.CLAIM_RADIUS = radius; }
        service = NativeSupplyService.get(level);
    }

    /**
     * With register false, the block is placed but not registered through the build tool. That
     * leaves a hut block that is not a colony building.
     */
    private TileEntityColonyBuilding hut(AbstractBlockHut<?> block, int dx, int dz, boolean register) {
        BlockPos pos = center.offset(dx, 0, dz);
        // Loads the chunk before the block is set, so a centre far from spawn still gets its hut
        // and block entity.
        level.getChunkAt(pos);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        if (register) block.onBlockPlacedByBuildTool(level, pos, block.defaultBlockState(), null, ItemStack.EMPTY, RotationMirror.NONE, "pack", "hut1.blueprint");
        return (TileEntityColonyBuilding) level.getBlockEntity(pos);
    }

    private static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;

    private static void refused(Class<? extends Exception> type, String message, Runnable action) {
        // Only the message prefix is compared, so text such as the unknown endpoint's name may
        // follow it.
        assertTrue(assertThrows(type, action::run).getMessage().startsWith(message));
    }

    @Test void bindRefusesTakenNamesTakenHutsNonHutsStrangersAndMarkedHuts() throws Exception {
        start(2);
        BlockPos home = hut(ModBlocks.blockHutWareHouse, 0, 0, true).getBlockPos(), other = hut(ModBlocks.blockHutLumberjack, 16, 0, true).getBlockPos();
        service.bind(owner, home, "home", false);
        // 33 characters are refused as a name, while short names such as "home" and "camp" are
        // accepted.
        refused(IAE, "Name must contain", () -> service.bind(owner, other, "x".repeat(33), true));
        refused(IAE, "Hut or name already bound", () -> service.bind(owner, other, "home", true));
        refused(IAE, "Hut or name already bound", () -> service.bind(owner, home, "camp", true));
        level.setBlockAndUpdate(center.offset(4, 0, 4), Blocks.STONE.defaultBlockState());
        refused(IAE, "Choose a loaded MineColonies hut block", () -> service.bind(owner, center.offset(4, 0, 4), "camp", true));
        // 16 × 40 = 640 blocks east is a position hut() never loaded or built on, and it gives the
        // same refusal as the stone block.
        refused(IAE, "Choose a loaded MineColonies hut block", () -> service.bind(owner, center.offset(16 * 40, 0, 0), "camp", true));
        refused(IAE, "Only the colony owner", () -> service.bind(stranger, other, "camp", true));
        BlockPos unregistered = hut(ModBlocks.blockHutBuilder, -16, 0, false).getBlockPos();
        // A hut that was never registered gives the owner refusal even for the owner.
        refused(IAE, "Only the colony owner", () -> service.bind(owner, unregistered, "camp", true));
        // A hut still carrying an identity whose record was lost is not given a second one.
        UUID lost = UUID.randomUUID();
        ((TileEntityColonyBuilding) level.getBlockEntity(other)).getPersistentData().putUUID("valralin:supply_endpoint", lost);
        // The stale identity written above makes the otherwise valid hut refusable.
        refused(IAE, "Hut already has an endpoint identity", () -> service.bind(owner, other, "camp", true));
        // The refusal leaves the stored identity as it was rather than replacing it.
        assertEquals(lost, level.getBlockEntity(other).getPersistentData().getUUID("valralin:supply_endpoint"));
        assertEquals(1, service.endpoints(owner).size());
    }

    @Test void linkAndPauseRefuseWrongEndsGoneHutsAndStrangers() throws Exception {
        start(2);
        hut(ModBlocks.blockHutWareHouse, 0, 0, true);
        hut(ModBlocks.blockHutBuilder, -16, 0, true);
        BlockPos camp = hut(ModBlocks.blockHutLumberjack, 16, 0, true).getBlockPos();
        service.bind(owner, center, "home", false);
        service.bind(owner, center.offset(-16, 0, 0), "store", false);
        service.bind(owner, camp, "camp", true);
        refused(IAE, "Unknown endpoint: farm", () -> service.link(owner, "home", "farm", log, 32, 8, 16));
        // Both ends are bound with the outpost flag false, so the pair lacks an outpost hut.
        refused(IAE, "Link a home hut and an outpost hut", () -> service.link(owner, "home", "store", log, 32, 8, 16));
        UUID route = service.link(owner, "home", "camp", log, 32, 8, 16);
        // A stranger pausing a real route gets a SecurityException, not an
        // IllegalArgumentException.
        refused(SecurityException.class, "Colony ownership changed", () -> service.pause(stranger, route, true));
        refused(IAE, "Unknown route", () -> service.pause(owner, UUID.randomUUID(), true));
        assertFalse(service.settings(route).paused() || service.settings(route).disabled());
        // Removing the bound outpost hut makes its endpoint unavailable and refuses new links to
        // it, but the route made earlier is still counted.
        level.removeBlock(camp, false);
        assertEquals("Unavailable: unloaded, replaced, claim or ownership changed", service.availability(service.named(owner, "camp")));
        refused(IAE, "Both huts must be loaded", () -> service.link(owner, "store", "camp", log, 32, 8, 16));
        assertEquals(1, service.routes(owner).size());
    }

    @Test void anUnreadableSaveBlocksEveryChangeAndLeavesTheFileForRecovery() throws Exception {
        start(2);
        hut(ModBlocks.blockHutWareHouse, 0, 0, true);
        Path file = world.resolve("data/valralin_native_supply.dat");
        Files.createDirectories(file.getParent());
        // Three arbitrary bytes stand in the save file's place, so it cannot be read as saved
        // data.
        Files.write(file, new byte[] {1, 2, 3});
        // A second ServerLevel on the same server, whose service is expected to report the
        // unreadable file rather than start empty.
        NativeSupplyService broken = NativeSupplyService.get(new ServerLevel(level.getServer(), Level.OVERWORLD));
        assertTrue(broken.problem().startsWith("Recovery needed: "), broken.problem());
        refused(IllegalStateException.class, "Recovery needed", () -> broken.bind(owner, center, "home", false));
        refused(IllegalStateException.class, "Recovery needed", () -> broken.link(owner, "home", "camp", log, 32, 8, 16));
        // Even a tick is expected to leave the file byte-for-byte as written.
        broken.tick(100);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file));
    }

    @Test void travelTakesOneSecondPerEightBlocksAndAtLeastTenSeconds() throws Exception {
        // The claim radius is 8 here instead of 2, and this test places a hut 100 blocks from the
        // centre.
        start(8);
        TileEntityColonyBuilding home = hut(ModBlocks.blockHutWareHouse, 0, 0, true);
        hut(ModBlocks.blockHutLumberjack, 0, 100, true);
        hut(ModBlocks.blockHutBuilder, 30, 0, true);
        // 64 logs in the home hut's first slot let both routes dispatch a 16-log batch on the
        // first tick.
        home.getInventory().insertItem(0, new ItemStack(Items.OAK_LOG, 64), false);
        service.bind(owner, center, "home", false);
        service.bind(owner, center.offset(0, 0, 100), "far", true);
        service.bind(owner, center.offset(30, 0, 0), "near", true);
        UUID far = service.link(owner, "home", "far", log, 16, 0, 16);
        UUID near = service.link(owner, "home", "near", log, 16, 0, 16);
        // The values read after this tick equal the full travel times, 13 s × 20 = 260 ticks and
        // 10 s × 20 = 200 ticks. So the dispatching tick does not consume any of the travel.
        service.tick(100);
        assertEquals("", service.problem());
        assertEquals(260, service.route(far).remainingTicks()); // 100 blocks: ceil(12.5) = 13 s
        assertEquals(200, service.route(near).remainingTicks()); // 30 blocks: 4 s, raised to 10 s
    }
}
