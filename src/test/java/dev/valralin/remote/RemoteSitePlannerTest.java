/*
 * Runs RemoteSitePlanner reviews in the host and prints one line per review. Before the visit, the
 * host lines put a log on the warehouse spot and remove a block under a path. Reviews then covers
 * unloaded terrain, a site near Home, a narrowed area, an unprepared review, the prepared plan, a
 * stranger, the saved count, an overlap with an approved founding and a deleted blueprint. The
 * order matters, because clearing the site and approving it change the later results.
 */
package dev.valralin.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.structurize.storage.StructurePacks;

import host.ExampleHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

class RemoteSitePlannerTest {
    @Test void refusesSitesItCannotFoundAndPlansTheTerrainWorkOfOnesItCan() {
        // A log in the warehouse's place and a hole under a path of the site at 480 64 0; the visit loads its chunks.
        String out = ExampleHost.call(List.of("setblock 480 64 -24 minecraft:oak_log", "setblock 470 63 12 minecraft:air",
            "tp 480 64 0", "tp 0 64 4"), Reviews.class.getName());
        // Keeps only the nine lines from "unloaded:" on, dropping any host output before them.
        String[] seen = out.substring(out.lastIndexOf("unloaded:")).strip().split("\n");
        assertEquals(9, seen.length, out);
        // contains is used because a review may list several blockers.
        assertTrue(seen[0].contains("Survey this terrain first; remote review does not generate or load chunks") && seen[0].endsWith("prepared false"), out);
        assertTrue(seen[1].contains("Choose a remote site with an unclaimed gap beyond Home's maximum radius")
            && seen[1].contains("Site overlaps existing colony claims"), out);
        assertTrue(seen[2].contains("Entire footprint must fit the authorized area"), out);
        assertTrue(seen[3].contains("Starter building and upgrade space must be clear")
            && seen[3].contains("Paths between starter buildings need dry, supported, clear access"), out);
        // The prepared review has no blockers despite the log and the hole: 8 buildings on 49
        // chunks, one block to clear and one to fill.
        assertEquals("prepared: [] 8 buildings, 49 chunks, clear 1, fill 1", seen[4], out);
        assertEquals("stranger: Colony ownership changed", seen[5], out);
        // Reviewing saves nothing; only the approval later adds a development.
        assertEquals("saved: 0", seen[6], out);
        assertTrue(seen[7].contains("Site overlaps an approved outpost"), out);
        assertTrue(seen[8].contains("Arcology pack is incomplete or incompatible"), out);
    }

    /** Inside the host: reviews as the founding window's review step does, then after one founding was approved. */
    public static final class Reviews implements Callable<String> {
        @Override public String call() throws Exception {
            var level = Foundings.level();
            UUID owner = Foundings.player().getUUID();
            List<String> out = new ArrayList<>();
            // 800 64 0 was never visited, so its chunks are not loaded and no preparation is
            // offered.
            var far = RemoteSitePlanner.reviewPrepared(level, owner, Foundings.request(new BlockPos(800, 64, 0), Map.of()));
            out.add("unloaded: " + far.blockers() + ", prepared " + far.preparation().isPresent());
            // A site centred at 0 64 40, close to Home.
            out.add("home: " + RemoteSitePlanner.reviewPrepared(level, owner, Foundings.request(new BlockPos(0, 64, 40), Map.of())).blockers());
            var wide = Foundings.request(Foundings.CENTER, Map.of());
            // The allowed area loses one block on its west side, so the footprint no longer fits.
            var narrow = new RemoteModels.SiteRequest(1, "Pinewood", wide.center(), new BoundingBox(wide.allowedArea().minX() + 1,
                wide.allowedArea().minY(), wide.allowedArea().minZ(), wide.allowedArea().maxX(), wide.allowedArea().maxY(),
                wide.allowedArea().maxZ()), wide.homeSupply(), List.of(), 0, 1, wide.budget(), wide.foundingPolicy());
            out.add("area: " + RemoteSitePlanner.reviewPrepared(level, owner, narrow).blockers());
            // Unlike reviewPrepared, the plain review reports the log and the hole as blockers.
            out.add("unprepared: " + RemoteSitePlanner.review(Foundings.player(), wide).blockers());
            var prepared = RemoteSitePlanner.reviewPrepared(level, owner, wide);
            var terrain = prepared.preparation().orElseThrow().terrain();
            out.add("prepared: " + prepared.blockers() + " " + prepared.buildings().size() + " buildings, " + prepared.chunks().size()
                + " chunks, clear " + terrain.clearRequired() + ", fill " + terrain.dirtRequired());
            // Any owner other than the player is refused with a SecurityException.
            try { RemoteSitePlanner.reviewPrepared(level, UUID.randomUUID(), wide); out.add("stranger: reviewed"); }
            catch (SecurityException e) { out.add("stranger: " + e.getMessage()); }
            out.add("saved: " + RemoteDevelopmentData.get(level).all().size());
            // The log is removed and the hole filled so that Foundings.approve can succeed on this
            // site.
            level.setBlockAndUpdate(new BlockPos(480, 64, -24), Blocks.AIR.defaultBlockState()); // the site cleared by hand
            level.setBlockAndUpdate(new BlockPos(470, 63, 12), Blocks.GRASS_BLOCK.defaultBlockState());
            Foundings.approve();
            // 32 blocks east of the approved centre, which overlaps the approved site.
            out.add("again: " + RemoteSitePlanner.reviewPrepared(level, owner, Foundings.request(Foundings.CENTER.offset(32, 0, 0), Map.of())).blockers());
            // With one blueprint deleted from the pack, the next review refuses the pack.
            Files.delete(StructurePacks.getStructurePack("Arcology Horizons").getPath().resolve("fundamentals/citizen3.blueprint"));
            out.add("pack: " + RemoteSitePlanner.reviewPrepared(level, owner, Foundings.request(new BlockPos(-480, 64, 0), Map.of())).blockers());
            return String.join("\n", out);
        }
    }
}
