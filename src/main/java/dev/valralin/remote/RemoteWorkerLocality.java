package dev.valralin.remote;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Read-only locality checks for citizens and buildings of remote settlements.
 */
public final class RemoteWorkerLocality {
    private RemoteWorkerLocality() {}

    /** Returns the remote settlement this citizen has arrived at as part of its approved party, if any. */
    public static Optional<RemoteModels.Development> settlement(ICitizenData citizen) {
        // A citizen has a settlement only if the development is founding-managed and past PROPOSED
        // without being CANCELLED. The development must also be in the citizen's colony, and the
        // approved party must map the citizen's id to its UUID. The journey must have ARRIVED, and
        // the first match wins.
        if (citizen == null || !(citizen.getColony().getWorld() instanceof ServerLevel level)) return Optional.empty();
        Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) return Optional.empty();
        var data = existing.orElseThrow();
        return data.all().stream()
                .filter(development -> data.foundingManaged(development.id())
                        && development.phase() != RemoteModels.Phase.PROPOSED && development.phase() != RemoteModels.Phase.CANCELLED)
                .filter(development -> development.draft().request().colonyId() == citizen.getColony().getID())
                .filter(development -> citizen.getUUID().equals(data.approvedParty(development.id()).get(citizen.getId())))
                .filter(development -> data.journey(development.id()).filter(journey -> journey.state() == FoundingTravel.State.ARRIVED).isPresent())
                .findFirst();
    }

    /**
     * A citizen settled in a remote settlement may only target positions inside
     * that settlement's chunks; other citizens are unrestricted.
     */
    public static boolean permits(ICitizenData citizen, BlockPos target) {
        // For a settled citizen, a null target is refused. Everyone else is allowed any target,
        // null included.
        return settlement(citizen)
                .map(development -> target != null
                        && development.draft().chunks().contains(new ChunkPos(target)))
                .orElse(true);
    }

    /** Allows work only when the building and the target lie in the same remote settlement, or both outside any. */
    public static boolean permitsWork(IBuilding building, BlockPos target) {
        if (building == null || !(building.getColony().getWorld() instanceof ServerLevel level)) return true;
        Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) return true;
        var data = existing.orElseThrow();
        UUID buildingSite = null;
        UUID workSite = null;
        for (var development : data.all()) {
            if (!data.foundingManaged(development.id()) || development.phase() == RemoteModels.Phase.PROPOSED
                    || development.phase() == RemoteModels.Phase.CANCELLED && data.grant(development.id()).filter(FoundingGrantJournal::consumed).isEmpty() && data.anchorReceipts(development.id()).isEmpty()) continue;
            if (development.draft().request().colonyId() != building.getColony().getID()) continue;
            if (development.draft().chunks().contains(new ChunkPos(building.getPosition())))
                buildingSite = development.id();
            if (target != null && development.draft().chunks().contains(new ChunkPos(target)))
                workSite = development.id();
        }
        // If developments share chunks, the last one iterated wins. A null target is allowed only
        // for a building outside every counted settlement.
        return Objects.equals(buildingSite, workSite);
    }

    /**
     * A settled remote citizen may only take a "home" building of its own settlement
     * in its own colony. Any other citizen may not take a home inside a remote
     * settlement of the building's colony.
     */
    public static boolean permitsHome(ICitizenData citizen, IBuilding building) {
        if (citizen == null || building == null || !(building.getColony().getWorld() instanceof ServerLevel level)) return true;
        Optional<RemoteModels.Development> settlement = settlement(citizen);
        // A settled citizen needs the same colony object and a building anchored exactly at one of
        // its settlement's "home" placements.
        if (settlement.isPresent())
            return citizen.getColony() == building.getColony()
                    && RemoteDevelopmentData.get(level).buildings(settlement.orElseThrow().id()).stream().anyMatch(placement -> placement.role().equals("home") && placement.anchor().equals(building.getPosition()));
        Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        if (existing.isEmpty()) return true;
        var data = existing.orElseThrow();
        // Uses the same counting rule for cancelled developments as permitsWork.
        return data.all().stream()
                .noneMatch(development -> data.foundingManaged(development.id()) && development.phase() != RemoteModels.Phase.PROPOSED
                        && (development.phase() != RemoteModels.Phase.CANCELLED || data.grant(development.id()).filter(FoundingGrantJournal::consumed).isPresent() || !data.anchorReceipts(development.id()).isEmpty())
                        && development.draft().request().colonyId() == building.getColony().getID()
                        && development.draft().chunks().contains(new ChunkPos(building.getPosition())));
    }
}
