/*
 * Records which citizen serves as a development's Mayor, checks that record against the live
 * colony, and forwards the Mayor's work ticks to the planner. appoint resolves the colony and the
 * draft's first "builder" plan, stores the citizen id, entity UUID and station anchor, then places
 * the citizen in that hut's MayorTerminalModule and saves checkpoints. available re-checks each
 * stored field against the colony. tick matches the ticking citizen against stored appointments
 * and runs MayorPlanner.tick for the matching development.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;

import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Appoints a settlement's Mayor, tells whether it still serves, and runs its planner on the Mayor's ticks. */
public final class MayorService {
    private MayorService() {}

    /**
     * Returns true only when the stored citizen id still resolves, carries the recorded UUID (so
     * another citizen reusing the id fails), holds JobMayor and works at the recorded station. No
     * appointment or no loaded colony gives false.
     */
    public static boolean available(ServerLevel level, UUID development) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        MayorAppointment appointment = data.mayor(development).orElse(null);
        if (appointment == null) return false;
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
            data.find(development).orElseThrow().draft().request().colonyId(), level.dimension());
        ICitizenData mayor = colony == null ? null : colony.getCitizenManager().getCivilian(appointment.citizenId());
        return mayor != null && mayor.getUUID().equals(appointment.entityId()) && mayor.getJob() instanceof JobMayor
            && mayor.getWorkBuilding() != null && mayor.getWorkBuilding().getPosition().equals(appointment.station());
    }

    /**
     * Preconditions: the development exists and its draft has a plan with role "builder";
     * otherwise orElseThrow fails before anything is stored. The first such plan's anchor becomes
     * the station.
     */
    public static void appoint(ServerPlayer owner, UUID development, int citizenId) {
        ServerLevel level = owner.serverLevel();
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        RemoteModels.Development record = data.find(development).orElseThrow();
        IColony colony = IColonyManager.getInstance().getColonyByDimension(
            record.draft().request().colonyId(), level.dimension());
        RemoteModels.BuildingPlan station = record.draft().buildings().stream()
            .filter(p -> p.role().equals("builder")).findFirst().orElseThrow();
        ICitizenData mayor = colony == null ? null : colony.getCitizenManager().getCivilian(citizenId);
        IBuilding hut = colony == null ? null : colony.getServerBuildingManager().getBuilding(station.anchor());
        MayorTerminalModule terminal = hut == null ? null : hut.getFirstModuleOccurance(MayorTerminalModule.class);
        if (mayor == null || terminal == null) throw new IllegalStateException("Mayor or builder hut unavailable");
        // Recording first validates the appointment; a repeated call keeps the same record and retries the assignment.
        data.putMayor(development, new MayorAppointment(citizenId, mayor.getUUID(), station.anchor()));
        // A terminal that already holds this citizen needs nothing more; otherwise a citizen with
        // any job, or a refused assignment, fails with the record already stored.
        if (!terminal.hasAssignedCitizen(mayor) && (mayor.getJob() != null || !terminal.assignCitizen(mayor)))
            throw new IllegalStateException("Mayor is assigned elsewhere");
        // Checkpoints are saved only after the assignment has succeeded, the colony's before the
        // development data's.
        NativeFoundingCheckpoint.save(level, colony);
        data.checkpoint(level);
    }

    /**
     * Returns at once on a non-server world, and does nothing when existing() finds no data. A
     * development matches only on colony id, citizen id and UUID together, and findFirst plans for
     * at most one development per tick.
     */
    public static void tick(ICitizenData citizen) {
        if (!(citizen.getColony().getWorld() instanceof ServerLevel level)) return;
        RemoteDevelopmentData.existing(level).ifPresent(data -> data.all().stream()
            .filter(r -> r.draft().request().colonyId() == citizen.getColony().getID() && data.mayor(r.id())
                .filter(a -> a.citizenId() == citizen.getId() && a.entityId().equals(citizen.getUUID())).isPresent())
            .findFirst().ifPresent(r -> MayorPlanner.tick(level, r.id())));
    }
}
