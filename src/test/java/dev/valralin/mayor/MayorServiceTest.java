/*
 * Plays a founding inside the host and reports, as one string, how its Mayor is appointed and
 * used. Right after approval no Mayor is appointed or available. Once the founders arrive, the
 * roster's Mayor holds a JobMayor at the builder hut's terminal, and his periodic review moves the
 * settlement to BUILDING with one building queued. Taking him off the terminal makes the Mayor
 * unavailable again. Only the string's ending is checked, and the whole string is the failure
 * message, so a mismatch shows every stage.
 */
package dev.valralin.mayor;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;

import dev.valralin.menu.RemoteMenuService;
import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.Foundings;
import dev.valralin.remote.RemoteDevelopmentData;

import host.ExampleHost;

import java.util.concurrent.Callable;
import java.util.List;

import org.junit.jupiter.api.Test;

class MayorServiceTest {
    @Test void theFoundingAppointsItsMayorWhoseTicksStartTheBuildingsUntilHeLeavesHisPost() {
        // The host gets two tp commands and the name of the Callable to run; the text it returns
        // is checked below.
        String out = ExampleHost.call(List.of("tp 480 64 0", "tp 0 64 4"), Appointment.class.getName());
        assertTrue(out.endsWith("approved: appointed false, available false; founders arrived: the roster's Mayor true, available true, "
            + "JobMayor at the builder hut's terminal true; his ticks: BUILDING, 1 building queued; "
            + "off his post: available false, window says Needs original Mayor\n"), out);
    }

    /** Inside the host: a founding by five citizens (warehouse first), played until they arrive and one Mayor review later. */
    public static final class Appointment implements Callable<String> {
        @Override public String call() {
            var level = Foundings.level();
            var site = Foundings.approve();
            var data = RemoteDevelopmentData.get(level);
            String out = "approved: appointed " + data.mayor(site.id()).isPresent() + ", available " + MayorService.available(level, site.id());
            // Ticks at most 3000 times and stops as soon as a Mayor is recorded; if none appears,
            // orElseThrow on the next line fails the test.
            for (int t = 0; t < 3000 && data.mayor(site.id()).isEmpty(); t++) Foundings.tick(level);
            var appointment = data.mayor(site.id()).orElseThrow();
            // The founding's colony is taken to be id 1 in the level's dimension.
            var colony = IColonyManager.getInstance().getColonyByDimension(1, level.dimension());
            var mayor = colony.getCitizenManager().getCivilian(appointment.citizenId());
            var terminal = colony.getServerBuildingManager().getBuilding(appointment.station()).getFirstModuleOccurance(MayorTerminalModule.class);
            // The station counts only if it is the anchor of a building whose role is builder in
            // the approved draft.
            boolean station = site.draft().buildings().stream().anyMatch(p -> p.role().equals("builder") && p.anchor().equals(appointment.station()));
            out += "; founders arrived: the roster's Mayor " + (appointment.citizenId() == FoundingRoster.mayorId(data, site.id()))
                + ", available " + MayorService.available(level, site.id()) + ", " + mayor.getJob().getClass().getSimpleName()
                + " at the builder hut's terminal " + (station && terminal.hasAssignedCitizen(mayor));
            for (int t = 0; t < 100; t++) Foundings.tick(level); // JobMayor's AI calls MayorService.tick every 100 ticks
            out += "; his ticks: " + data.find(site.id()).orElseThrow().phase() + ", " + data.construction(site.id()).size() + " building queued";
            // Removing the citizen from the terminal module takes him off his post; both the
            // availability and the menu's mayor text must then change.
            terminal.removeCitizen(mayor);
            return out + "; off his post: available " + MayorService.available(level, site.id()) + ", window says "
                + RemoteMenuService.mayor(Foundings.player(), 1, site.id()).getString("mayor");
        }
    }
}
