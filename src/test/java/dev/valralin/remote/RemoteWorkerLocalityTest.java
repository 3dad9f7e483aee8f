/*
 * Checks that citizens of a founded settlement and citizens of the home colony stay on their own
 * side for homes, jobs, builder work orders and pathing. The host runs once for the whole class,
 * and the text from the Locality callable is kept in a static string. Each test then searches that
 * text for whole lines of printed booleans. Locality assigns each citizen to the wrong side first
 * and then to its own side. Reordering those calls would change which assignments the printed
 * lines report.
 */
package dev.valralin.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import host.ExampleHost;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteWorkerLocalityTest {
    private static String out;

    @BeforeAll static void found() {
        // The placed citizen hut at 0 64 -8 is the Home residence that Locality looks up by the
        // same position.
        out = ExampleHost.call(List.of("place citizen 0 64 -8", "tp 480 64 0"), Locality.class.getName());
    }

    @Test void aSettlerIsRefusedAHomeInHomeAndAHomeCitizenOneInTheSettlement() {
        // The trailing newline and the "homes:" prefix pin the match to one complete line of
        // Locality's output.
        assertTrue(out.contains("homes: settler in Home false, home citizen in settlement false, settler there true, home citizen in Home true\n"), out);
    }

    @Test void settlersAndHomeCitizensKeepTheirJobsWorkAndPathsOnTheirSide() {
        assertTrue(out.contains("jobs: settler at Home builder false, home citizen at settlement lumberjack false, settler there true, "
            + "home citizen at Home builder true\n"), out);
        assertTrue(out.contains("work orders: Home builder for Home true, for settlement false\n"), out);
        assertTrue(out.contains("paths: settler to Home false, within settlement true, home citizen anywhere true\n"), out);
    }

    /** Inside the host: MineColonies' own assignment and work-order calls, and the locality rules, for a founded settlement. */
    public static final class Locality implements Callable<String> {
        @Override public String call() {
            // The returned site is only used with Foundings.anchor to find the settlement's huts
            // by their keys "home" and "lumberjack".
            var site = Foundings.found();
            var colony = IColonyManager.getInstance().getColonyByDimension(1, Foundings.level().dimension());
            var buildings = colony.getServerBuildingManager();
            // The builder at -8 64 0 is not placed by this class's commands, so it must already
            // exist in the host world.
            IBuilding homeResidence = buildings.getBuilding(new BlockPos(0, 64, -8)), homeBuilder = buildings.getBuilding(new BlockPos(-8, 64, 0));
            IBuilding siteResidence = buildings.getBuilding(Foundings.anchor(site, "home"));
            IBuilding siteLumberjack = buildings.getBuilding(Foundings.anchor(site, "lumberjack"));
            // The settler is the existing civilian with id 3. The home citizen is created here, so
            // it starts with no home and no job.
            var settler = colony.getCitizenManager().getCivilian(3);
            var local = colony.getCitizenManager().createAndRegisterCivilianData();
            LivingBuildingModule homeLiving = homeResidence.getFirstModuleOccurance(LivingBuildingModule.class);
            LivingBuildingModule siteLiving = siteResidence.getFirstModuleOccurance(LivingBuildingModule.class);
            // Java evaluates these operands left to right. Each citizen is therefore offered the
            // other side's residence before its own, and a refusal cannot be hidden by an earlier
            // successful move.
            String result = "homes: settler in Home " + homeLiving.assignCitizen(settler) + ", home citizen in settlement " + siteLiving.assignCitizen(local)
                + ", settler there " + siteLiving.assignCitizen(settler) + ", home citizen in Home " + homeLiving.assignCitizen(local) + "\n";
            WorkerBuildingModule homeWork = homeBuilder.getFirstModuleOccurance(WorkerBuildingModule.class);
            WorkerBuildingModule siteWork = siteLumberjack.getFirstModuleOccurance(WorkerBuildingModule.class);
            // Same order as for homes: first the cross-side workplace, then the own-side one, with
            // the results printed in the order they were tried.
            result += "jobs: settler at Home builder " + homeWork.assignCitizen(settler) + ", home citizen at settlement lumberjack "
                + siteWork.assignCitizen(local) + ", settler there " + siteWork.assignCitizen(settler) + ", home citizen at Home builder " + homeWork.assignCitizen(local) + "\n";
            // The same Home builder is asked to build a level-1 order for a Home hut and one for a
            // settlement hut. Only the first is expected to be accepted.
            result += "work orders: Home builder for Home " + new WorkOrderBuilding(homeResidence, 1).canBuild(homeBuilder)
                + ", for settlement " + new WorkOrderBuilding(siteLumberjack, 1).canBuild(homeBuilder) + "\n";
            // These checks run after the assignments above, so the settler is already housed and
            // employed in the settlement when its paths are checked.
            return result + "paths: settler to Home " + RemoteWorkerLocality.permits(settler, homeBuilder.getPosition())
                + ", within settlement " + RemoteWorkerLocality.permits(settler, siteLumberjack.getPosition())
                + ", home citizen anywhere " + RemoteWorkerLocality.permits(local, siteLumberjack.getPosition()) + "\n";
        }
    }
}
