/*
 * Decides whether a citizen may take a job in a worker building while remote foundings are active
 * in its colony. The first pass covers buildings a development reserves, meaning its planned
 * anchors and preparation camp. It admits only that development's approved party and bars everyone
 * once the development is cancelled or its grant has return targets. The second pass confines
 * approved founders: the first live development that lists the citizen decides, requiring arrival
 * and then a matching planned role and job. Citizens and buildings tied to no development are
 * permitted.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;

import dev.valralin.mayor.MayorTerminalModule;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Keeps authorized founders inside their approved role reservation. */
public final class FoundingReservation {
    private FoundingReservation() {}

    public static boolean permits(ICitizenData citizen, WorkerBuildingModule module) {
        // With no citizen, a world that is not a server level, or no stored development data,
        // there is nothing to enforce, so the answer is true.
        if (citizen == null || !(citizen.getColony().getWorld() instanceof ServerLevel level)) return true;
        java.util.Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) return true;
        RemoteDevelopmentData data = existing.orElseThrow();
        if (module.getBuilding() != null) for (RemoteModels.Development r : data.all()) {
            // Skips unmanaged and proposed developments, other colonies, and cancelled ones that
            // never consumed a grant or placed an anchor, since those have nothing on the ground
            // to guard.
            if (!data.foundingManaged(r.id()) || r.phase() == RemoteModels.Phase.PROPOSED
                    || (r.phase() == RemoteModels.Phase.CANCELLED
                    && data.grant(r.id()).filter(FoundingGrantJournal::consumed).isEmpty()
                    && data.anchorReceipts(r.id()).isEmpty())
                    || r.draft().request().colonyId() != citizen.getColony().getID()) continue;
            boolean reserved = data.buildings(r.id()).stream().anyMatch(p ->
                    p.anchor().equals(module.getBuilding().getPosition()))
                    // The preparation camp is reserved as well.
                    || r.draft().preparation().filter(p -> p.camp().equals(module.getBuilding().getPosition())).isPresent();
            // A reserved building refuses everyone once the development is cancelled or its grant
            // has return targets.
            if (reserved && (r.phase() == RemoteModels.Phase.CANCELLED || data.grant(r.id())
                    .filter(g -> !g.returnTargets().isEmpty()).isPresent()))
                return false;
            // Otherwise only the approved party may work there: the citizen's id must map to this
            // citizen's own UUID.
            if (reserved && !citizen.getUUID().equals(data.approvedParty(r.id()).get(citizen.getId())))
                return false;
        }
        // Only the first active development whose roster and approved party include this citizen
        // is checked, because every path past these filters returns.
        for (RemoteModels.Development r : data.all()) {
            if (!data.foundingManaged(r.id()) || r.phase() == RemoteModels.Phase.PROPOSED
                    || r.phase() == RemoteModels.Phase.CANCELLED
                    || r.draft().request().colonyId() != citizen.getColony().getID()
                    || !FoundingRoster.citizenIds(data, r.id()).contains(citizen.getId())
                    || !citizen.getUUID().equals(data.approvedParty(r.id()).get(citizen.getId()))) continue;
            java.util.Optional<FoundingTravel.Journey> journey = data.journey(r.id());
            // Founders may take no job until their journey has arrived.
            if (journey.isEmpty() || journey.orElseThrow().state() != FoundingTravel.State.ARRIVED)
                return false;
            if (module.getBuilding() == null || module.getBuilding().getColony() != citizen.getColony()) return false;
            // The camp admits only the rostered builder, only once preparation reaches CAMP_READY,
            // and only into the MineColonies builder job.
            if (r.draft().preparation().filter(p -> p.camp().equals(module.getBuilding().getPosition())).isPresent()) {
                return data.preparationProgress(r.id())
                        .filter(p -> p.stage() == PreparationProgress.Stage.CAMP_READY).isPresent()
                        && FoundingRoster.member(data, r.id(), FoundingRoster.Role.BUILDER)
                        .filter(m -> m.citizenId() == citizen.getId()
                                && m.entityId().equals(citizen.getUUID())).isPresent()
                        && module.getJobEntry().getKey().toString().equals("minecolonies:builder");
            }
            java.util.Optional<RemoteModels.BuildingPlan> plan = RemoteDevelopmentData.get(level).buildings(r.id())
                    .stream().filter(b -> b.anchor().equals(module.getBuilding().getPosition())).findFirst();
            if (plan.isEmpty()) return false;
            // The mayor may work only through the mayor terminal module.
            if (citizen.getId() == FoundingRoster.mayorId(data, r.id()))
                return module instanceof MayorTerminalModule;
            java.util.Optional<FoundingRoster.Member> assigned = FoundingRoster.resolve(data, r.id()).stream()
                    .filter(m -> m.citizenId() == citizen.getId()
                            && m.entityId().equals(citizen.getUUID())).findFirst();
            if (assigned.isEmpty()) return false;
            // Role names match the plan's role strings; producers take theirs from the survey
            // profile, and any other role falls to mayor.
            String role = switch (assigned.orElseThrow().role()) {
                case BUILDER -> "builder";
                case COURIER -> "courier"; case FORESTER -> "lumberjack";
                case PRODUCER -> r.draft().request().surveyOrigin().orElseThrow().profile().hutRole();
                default -> "mayor";
            };
            // Job ids are minecolonies ids named after the role, except that couriers map to
            // deliveryman and producers use the profile's job id. Example: a forester needs plan
            // role lumberjack and job minecolonies:lumberjack.
            ResourceLocation job = assigned.orElseThrow().role()
                    == FoundingRoster.Role.PRODUCER
                    ? r.draft().request().surveyOrigin().orElseThrow().profile().jobId()
                    : ResourceLocation.fromNamespaceAndPath("minecolonies",
                    role.equals("courier") ? "deliveryman" : role);
            return plan.orElseThrow().role().equals(role)
                    && module.getJobEntry().getKey().equals(job);
        }
        // No development claims this citizen or building, so the assignment is allowed.
        return true;
    }
}
