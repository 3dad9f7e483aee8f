/*
 * Checks founding journeys. The helper journey builds numbered founders and spaced spots with an
 * optional fault, and the first test shows which shapes the Journey constructor accepts and that
 * save and load round-trip. The second test runs a real founding in the host, where founders stay
 * hidden in transit, wait while their spot is blocked, appear on their spots, and the journey then
 * refuses to go back to PREPARED.
 */
package dev.valralin.remote;

import static dev.valralin.remote.FoundingTravel.State.*;
import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FoundingTravelTest {
    /** A journey of founders 1..n to spots 1..m; "twin" gives the first two founders one entity, "crowd" the first two one spot. */
    private static FoundingTravel.Journey journey(int founders, int spots, String fault, FoundingTravel.State state, int ticks) {
        List<FoundingTravel.Member> members = new ArrayList<>();
        List<BlockPos> targets = new ArrayList<>();
        UUID first = UUID.randomUUID();
        // Founder i gets citizen id i. Since && binds tighter than ||, founder 1 always gets the
        // shared UUID, and with "twin" founder 2 reuses it.
        for (int i = 1; i <= founders; i++) members.add(new FoundingTravel.Member(i, i == 1 || fault.equals("twin") && i == 2 ? first : UUID.randomUUID(), BlockPos.ZERO, Optional.empty()));
        // Spots lie 2 blocks apart along x from 478. With "crowd" the second spot's offset is 0
        // rather than 2, which puts it on top of the first.
        for (int i = 0; i < spots; i++) targets.add(new BlockPos(478 + (fault.equals("crowd") && i == 1 ? 0 : 2 * i), 64, 12));
        return new FoundingTravel.Journey(members, targets, state, ticks, 400L);
    }

    @Test void aJourneyTakesFourOrFiveDistinctFoundersToDistinctSpotsAndArrivesOnlyWhenItsTimeIsUp() {
        var journey = journey(5, 5, "", IN_TRANSIT, 120);
        // Saving and loading must give back an equal journey.
        assertEquals(journey, FoundingTravel.load(FoundingTravel.save(journey)));
        assertEquals(ARRIVED, journey(4, 4, "", ARRIVED, 0).state());
        // Rejected shapes: 3 founders, 4 founders for 5 spots, a shared entity, a shared spot, and
        // ARRIVING or ARRIVED with 20 ticks still left.
        for (Runnable invalid : List.<Runnable>of(() -> journey(3, 3, "", PREPARED, 200), () -> journey(4, 5, "", PREPARED, 200),
                () -> journey(4, 4, "twin", PREPARED, 200), () -> journey(4, 4, "crowd", PREPARED, 200),
                () -> journey(4, 4, "", ARRIVING, 20), () -> journey(4, 4, "", ARRIVED, 20)))
            assertThrows(IllegalArgumentException.class, invalid::run);
    }

    @Test void foundersLeaveTheWorldTravelAndAppearAtTheirArrivalSpotsWhenTheyAreSafe() {
        String out = ExampleHost.call(List.of("tp 480 64 0", "tp 0 64 4"), Journey.class.getName());
        // After the first reading, 1180 ticks remain and all 5 founders are hidden. After 1400
        // ticks the time is up, but the stone on spot 3 keeps the journey IN_TRANSIT. 20 ticks
        // after the spot is cleared, all 5 stand on their spots.
        assertTrue(out.endsWith("IN_TRANSIT 1180 hidden 5; IN_TRANSIT 0 hidden 5 (spot blocked); ARRIVED 0 at their spots 5; "
            + "back to PREPARED: Invalid journey transition\n"), out);
    }

    /** Inside the host: the journey of a founding by five citizens, one arrival spot blocked when the time is up. */
    public static final class Journey implements Callable<String> {
        @Override public String call() {
            var level = Foundings.level();
            var site = Foundings.approve();
            var data = RemoteDevelopmentData.get(level);
            var citizens = IColonyManager.getInstance().getColonyByDimension(1, level.dimension()).getCitizenManager();
            while (data.journey(site.id()).isEmpty()) Foundings.tick(level);
            List<String> out = new ArrayList<>();
            // The third target is blocked with stone after the first reading and cleared after the
            // second.
            BlockPos spot = data.journey(site.id()).orElseThrow().targets().get(2);
            for (int step = 0; step < 3; step++) {
                var journey = data.journey(site.id()).orElseThrow();
                int hidden = 0, placed = 0;
                for (int i = 0; i < journey.members().size(); i++) {
                    var member = journey.members().get(i);
                    var entity = citizens.getCivilian(member.citizenId()).getEntity();
                    // A founder counts as hidden when its citizen has no entity and blocksEntity
                    // holds for its entity id.
                    if (entity.isEmpty() && FoundingTravel.blocksEntity(level, member.entityId())) hidden++;
                    // Members pair with targets by index, so a founder is placed only on the spot
                    // at its own position.
                    if (entity.isPresent() && entity.get().blockPosition().equals(journey.targets().get(i))) placed++;
                }
                out.add(journey.state() + " " + journey.remainingTicks() + (step < 2 ? " hidden " + hidden : " at their spots " + placed) + (step == 1 ? " (spot blocked)" : ""));
                level.setBlockAndUpdate(spot, (step == 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
                // The first 1400 ticks exceed the 1180 left, so the time runs out while the spot
                // is blocked. Later steps run 20 ticks each.
                for (int t = 0; t < (step == 0 ? 1400 : 20); t++) Foundings.tick(level);
            }
            var arrived = data.journey(site.id()).orElseThrow();
            try {
                // Rebuilds the arrived journey as PREPARED with 0 ticks. putJourney must refuse
                // this backward move with IllegalStateException.
                data.putJourney(site.id(), new FoundingTravel.Journey(arrived.members(), arrived.targets(), PREPARED, 0, level.getGameTime()));
                out.add("back to PREPARED: accepted");
            } catch (IllegalStateException e) { out.add("back to PREPARED: " + e.getMessage()); }
            return String.join("; ", out);
        }
    }
}
