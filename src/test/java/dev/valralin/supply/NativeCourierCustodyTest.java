/*
 * Drives a MineColonies deliveryman job through a fixed series of requests and hut replacements.
 * After each step it calls NativeCourierCustody.validate and appends "true" or the refusal reason
 * to one string. The host first places a deliveryman hut at 12 64 0 and assigns citizen 1 to it.
 * The steps are: a delivery is added, its target hut is replaced, the delivery finishes, a pickup
 * is added, the courier's own hut is replaced, and a plain item request is added. Each validation
 * sees the state left by the steps before it, so the order cannot change without changing the
 * expected text.
 */
package dev.valralin.supply;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Pickup;
import com.minecolonies.core.colony.jobs.JobDeliveryman;

import host.ExampleHost;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class NativeCourierCustodyTest {
    @Test void custodyHoldsWhileHutsAndEndpointsStayTheSameAndIsReleasedWhenTheCourierIsEmpty() {
        String out = ExampleHost.call(List.of("place deliveryman 12 64 0", "assign 12 64 0 1"), Custody.class.getName());
        // endsWith checks the full sequence of results as one string, so any step giving a
        // different answer fails the test.
        assertTrue(out.endsWith("delivery recorded: true; target hut replaced: Courier request endpoint was replaced; "
            + "emptied: true, record kept false; pickup recorded: true; workplace replaced: Courier owner, workplace or warehouse changed while work is assigned; "
            + "other request: Unknown courier request\n"), out);
    }

    /** Inside the host: a courier's custody checks as its work checks run them, while the huts around it are replaced. */
    public static final class Custody implements Callable<String> {
        @Override public String call() {
            ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
            var colony = IColonyManager.getInstance().getColonyByDimension(1, level.dimension());
            var citizen = colony.getCitizenManager().getCivilian(1);
            // The citizen must have a live entity; orElseThrow ends the callable with an exception
            // otherwise.
            var entity = citizen.getEntity().orElseThrow();
            var job = (JobDeliveryman) citizen.getJob();
            var requests = colony.getRequestManager();
            var builder = colony.getServerBuildingManager().getBuilding(new BlockPos(-8, 64, 0));
            var warehouse = colony.getServerBuildingManager().getBuilding(new BlockPos(8, 64, 0));

            // A delivery of one oak log from the warehouse at 8 64 0 to the builder at -8 64 0, so
            // the builder hut is the request's target endpoint.
            var delivery = requests.createRequest(warehouse, new Delivery(warehouse.getLocation(), builder.getLocation(), new ItemStack(Items.OAK_LOG), 1));
            job.addRequest(delivery);
            String out = "delivery recorded: " + check(entity, job, level);
            // Replacing the target hut keeps its position but changes the block entity, which is
            // what the next check is expected to refuse.
            replace(level, builder.getPosition());
            out += "; target hut replaced: " + check(entity, job, level);
            job.finishRequest(delivery);
            // After the only request is finished, the check is expected to pass and the persistent
            // key "valralin:courier_custody" to be gone.
            out += "; emptied: " + check(entity, job, level) + ", record kept " + entity.getPersistentData().contains("valralin:courier_custody");
            var pickup = requests.createRequest(builder, new Pickup(1));
            job.addRequest(pickup);
            out += "; pickup recorded: " + check(entity, job, level);
            // This replaces the courier's own workplace rather than a request endpoint, which
            // gives a different refusal reason from the target case.
            replace(level, citizen.getWorkBuilding().getPosition());
            out += "; workplace replaced: " + check(entity, job, level);
            job.finishRequest(pickup);
            // The result is not appended; this check runs while the courier holds no request,
            // before the last request is added.
            check(entity, job, level);
            // A StackList request is neither a Delivery nor a Pickup, and it is expected to be
            // refused as an unknown courier request.
            job.addRequest(requests.createRequest(builder, new StackList(List.of(new ItemStack(Items.OAK_LOG)), "Logs", 1)));
            return out + "; other request: " + check(entity, job, level);
        }

        private static String check(com.minecolonies.api.entity.citizen.AbstractEntityCitizen entity, JobDeliveryman job, ServerLevel level) {
            var decision = NativeCourierCustody.validate(entity, job, level);
            return decision.allowed() ? "true" : decision.reason();
        }

        /** A hut block broken and placed again: a new block entity at the same position. */
        private static void replace(ServerLevel level, BlockPos pos) {
            // The state is read before removal, so the same block goes back and only the block
            // entity is new.
            var state = level.getBlockState(pos);
            level.removeBlock(pos, false);
            level.setBlockAndUpdate(pos, state);
        }
    }
}
