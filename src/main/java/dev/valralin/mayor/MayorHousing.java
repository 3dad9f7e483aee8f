/*
 * Houses the approved founders of a development, at most one per call. reconcile goes ahead only
 * when the owner is an online, non-fake player in this level, a ticket exists and the Mayor is
 * available. It then walks the roster and, for each founder still without a home, tries the
 * development's paid, built home plans in order. The first successful assignment saves a colony
 * checkpoint and reports progress; every other path returns the unprogressed "Housing reviewed"
 * step.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;

import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Assigns an approved founder without a home to a paid, built home building. */
public final class MayorHousing {
    private MayorHousing() {}

    public static RemoteModels.StepResult reconcile(ServerLevel level, UUID id) {
        RemoteDevelopmentData data = RemoteDevelopmentData.get(level);
        // The id must name a stored development, or orElseThrow raises NoSuchElementException.
        RemoteModels.Development record = data.find(id).orElseThrow();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(record.owner());
        if (owner == null || owner.isRemoved() || owner instanceof FakePlayer
            || owner.serverLevel() != level || !RemoteTickets.snapshot(level).containsKey(id)
            || !MayorService.available(level, id)) return idle();
        IColony colony = IColonyManager.getInstance()
            .getColonyByDimension(record.draft().request().colonyId(), level.dimension());
        for (int citizenId : FoundingRoster.citizenIds(data, record.id())) {
            ICitizenData citizen = colony.getCitizenManager().getCivilian(citizenId);
            // Skips missing citizens, citizens whose UUID differs from the one approved for their
            // id, and citizens who already have a home.
            if (citizen == null || !citizen.getUUID().equals(data.approvedParty(id).get(citizenId))
                || citizen.getHomeBuilding() != null) continue;
            for (RemoteModels.BuildingPlan plan : RemoteDevelopmentData.get(level)
                .buildings(record.id())) {
                if (!plan.role().equals("home") || !FoundingPlacement.isPaidAnchor(level, plan)) continue;
                IBuilding building = colony.getServerBuildingManager().getBuilding(plan.anchor());
                // A plan counts only when its building exists, is built and has reached level 1.
                if (building == null || !building.isBuilt() || building.getBuildingLevel() < 1) continue;
                LivingBuildingModule home = building.getFirstModuleOccurance(LivingBuildingModule.class);
                // If the module is full or assignCitizen fails, the next home plan is tried for
                // the same founder.
                if (home != null && !home.isFull() && home.assignCitizen(citizen)) {
                    NativeFoundingCheckpoint.save(level, colony);
                    return new RemoteModels.StepResult("Founder assigned a local home", List.of(), true);
                }
            }
        }
        return idle();
    }

    private static RemoteModels.StepResult idle() {
        return new RemoteModels.StepResult("Housing reviewed", List.of(), false);
    }
}
