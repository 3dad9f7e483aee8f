/*
 * Checks OutpostMenuPlanner.review, which turns a set of huts and a name into a district draft or
 * refuses with a message. Each test builds its own server level, owner and colony with a chosen
 * claim radius and puts a Town Hall in the center chunk. It then places level-1 huts at chunk
 * offsets from the center. Each case compares either the draft's record, meaning its name,
 * approved chunks, buildings and worker ids, or the exact refusal text. The cases cover name and
 * hut-count limits, growth into neighbouring chunks, claims, the Town Hall, workers across the
 * boundary, the 64-chunk limit and clashes with a saved outpost.
 */
package dev.valralin.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.structurize.api.RotationMirror;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.mojang.authlib.GameProfile;

import dev.valralin.outpost.OutpostSavedData;

import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** OutpostMenuPlanner's name, size, claim, Town Hall, overlap and boundary rules, on a colony of its own. */
class OutpostMenuPlannerTest {
    /**
     * Both coordinates are random multiples of 16, far from the origin, so the center is a chunk
     * corner and an offset of 16 * c lands exactly c chunks away.
     */
    private final BlockPos center = new BlockPos(16 * ThreadLocalRandom.current().nextInt(20_000, 1_000_000), 64, 16 * ThreadLocalRandom.current().nextInt(20_000, 1_000_000));
    private ServerLevel level;
    private ServerPlayer owner;
    private Colony colony;

    /**
     * The static claim radius is changed only for createColony and restored in finally, so other
     * tests keep the default even when creation throws.
     */
    private void start(int claimRadius) throws Exception {
        level = new ServerLevel(new MinecraftServer(Files.createTempDirectory("outpost-planner")), Level.OVERWORLD);
        owner = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Owner"), ClientInformation.createDefault());
        int radius = ColonyManager.CLAIM_RADIUS;
        ColonyManager.CLAIM_RADIUS = claimRadius;
        try { colony = ColonyManager.INSTANCE.createColony(level, center, owner, "Test", "pack"); } finally { ColonyManager.CLAIM_RADIUS = radius; }
        // Every colony here gets its Town Hall in the center chunk (0, 0).
        hut(ModBlocks.blockHutTownHall, 0, 0, 8);
    }

    /** A built level-1 hut in chunk (cx, cz) of the colony, x offset dx within the chunk, z in its middle. */
    private BlockPos hut(AbstractBlockHut<?> block, int cx, int cz, int dx) {
        BlockPos pos = center.offset(16 * cx + dx, 0, 16 * cz + 8);
        // Loads the chunk before a block is set in it.
        level.getChunkAt(pos);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        // Placing the hut through the build-tool hook registers it as a building, which the next
        // line then looks up.
        block.onBlockPlacedByBuildTool(level, pos, block.defaultBlockState(), owner, ItemStack.EMPTY, RotationMirror.NONE, "pack", "hut1.blueprint");
        colony.getServerBuildingManager().getBuilding(pos).setBuildingLevel(1);
        return pos;
    }

    private OutpostMenuPlanner.DistrictDraft review(String name, BlockPos... huts) {
        // Set.of throws on duplicate positions, so callers pass distinct ones; a call with no huts
        // gives an empty set.
        return OutpostMenuPlanner.review(owner, colony.getID(), name, Set.of(huts));
    }

    private void refused(String message, String name, BlockPos... huts) {
        // The whole message must match, not just a prefix.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> review(name, huts)).getMessage());
    }

    private ChunkPos chunk(int cx, int cz) { return new ChunkPos(new ChunkPos(center).x + cx, new ChunkPos(center).z + cz); }

    @Test void namesAndHutCountsOutsideTheirBoundsAreRefused() throws Exception {
        start(2);
        BlockPos a = hut(ModBlocks.blockHutLumberjack, 2, 0, 8);
        String name = "Choose an outpost name of 1–32 characters other than Home";
        // Empty, blank and 33-character names get the same message, and so does Home in any letter
        // case.
        for (String bad : new String[]{"", "   ", "x".repeat(33), "hOmE"}) refused(name, bad, a);
        // The name is 34 characters but 32 once trimmed, so it passes, and the empty hut set is
        // what is refused.
        refused("Choose 1–32 huts", " " + "x".repeat(32) + " ");
        BlockPos[] many = new BlockPos[33];
        // The 33 positions are a and 32 neighbours along x that are not huts; they are refused on
        // count alone.
        for (int i = 0; i < many.length; i++) many[i] = a.offset(i, 0, 0);
        refused("Choose 1–32 huts", "North", many);
    }

    @Test void districtGrowsToEveryHutInsideItsChunksThenChecksClaimsTownHallAndWorkers() throws Exception {
        start(3);
        BlockPos a = hut(ModBlocks.blockHutHome, 2, 0, 4);
        // Not selected: c lies in a's chunk but its reserved volume reaches chunk 3, which holds d.
        BlockPos c = hut(ModBlocks.blockHutLumberjack, 2, 0, 14), d = hut(ModBlocks.blockHutMiner, 3, 0, 10);
        // This builder hut sits two chunks on the other side of the Town Hall, outside the
        // district.
        BlockPos builder = hut(ModBlocks.blockHutBuilder, -2, 0, 8);
        OutpostMenuPlanner.DistrictDraft draft = review(" North ", a);
        assertEquals("North", draft.record().name());
        // Selecting only a still approves chunk 3, because c in chunk 2 reaches into it.
        assertEquals(Set.of(chunk(2, 0), chunk(3, 0)), draft.record().approvedChunks());
        // The buildings hold every hut in the approved chunks, selected or not, while selected
        // keeps only the caller's choice.
        assertEquals(Set.of(a, c, d), draft.record().buildings().keySet());
        assertEquals(Set.of(a), draft.selected());

        ICitizenData worker = colony.getCitizenManager().createAndRegisterCivilianData();
        worker.setHomeBuilding(colony.getServerBuildingManager().getBuilding(a));
        worker.setWorkBuilding(colony.getServerBuildingManager().getBuilding(builder));
        // A worker with a home in a, inside the district, and work at the builder outside it is
        // refused by name.
        refused("Worker " + worker.getName() + " has home and work across this boundary; change native assignments first", "North", a);
        worker.setWorkBuilding(colony.getServerBuildingManager().getBuilding(d));
        // Once the worker's job is at d inside the district, the review succeeds and lists him
        // among the worker ids.
        assertEquals(Set.of(worker.getId()), review("North", a).record().workerIds());

        // The whole rectangle between the huts must be claimed, not only the huts' chunks.
        BlockPos b = hut(ModBlocks.blockHutFlorist, 2, 1, 8);
        // Chunk (3, 1) is the corner of the rectangle between b in (2, 1) and d in (3, 0) that
        // holds neither hut; after this claim call with false, the pair is refused on claims.
        colony.claim(chunk(3, 1), false);
        refused("Outpost must fit entirely inside this colony's existing claims", "North", b, d);
        // The rectangle from the builder in chunk -2 to a in chunk 2 covers chunk 0 and its Town
        // Hall.
        refused("The Town Hall must remain in Home", "North", builder, a);
    }

    @Test void sixtyFourChunksFitSixtyFiveDoNot() throws Exception {
        start(9);
        BlockPos corner = hut(ModBlocks.blockHutLumberjack, 1, 1, 8), far = hut(ModBlocks.blockHutMiner, 8, 8, 8);
        // Chunks 1 to 8 in both directions make an 8 by 8 rectangle of 64 chunks, which is
        // accepted.
        assertEquals(64, review("Wide", corner, far).record().approvedChunks().size());
        BlockPos farther = hut(ModBlocks.blockHutFlorist, 9, 8, 8);
        // Moving one corner to chunk x 9 makes the rectangle 9 by 8, or 72 chunks, which is
        // refused.
        refused("Outpost is too large: maximum 64 chunks and 32 huts", "Wider", corner, farther);
    }

    @Test void anExistingOutpostKeepsItsNameAndChunks() throws Exception {
        start(2);
        BlockPos a = hut(ModBlocks.blockHutLumberjack, 2, 0, 8), b = hut(ModBlocks.blockHutMiner, 2, 1, 8);
        // Stored as the saved data of the level (its courier marker hook is the host's part, not tested here).
        OutpostSavedData saved = new OutpostSavedData(level.dimension());
        // An outpost named North, built from a in chunk (2, 0), is registered in the saved data.
        saved.register(review("North", a).record());
        // It is stored under the key the planner reads, so the reviews that follow see North.
        level.getDataStorage().set("valralin_outposts", saved);
        // Names clash regardless of letter case.
        refused("An outpost already uses this name", "NORTH", b);
        // Including a in chunk (2, 0) overlaps North.
        refused("Boundary overlaps another outpost", "South", b, a);
        // b alone needs only chunk (2, 1), which North does not use.
        assertEquals(Set.of(chunk(2, 1)), review("South", b).record().approvedChunks());
    }
}
