/*
 * Checks a player's access to a Surveyor's Hut and picks its working citizen. require adds a
 * distance check of under 16 blocks before requireOwned. requireOwned demands that the player owns
 * the colony found by id in the player's dimension, that the chunk at pos is loaded, and that a
 * level-1-or-higher surveyor building with a tile entity and the hut block stands there. worker
 * returns the first assigned citizen able to work.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class SurveyorAccess {
    private SurveyorAccess() {}

    public static BuildingSurveyor require(ServerPlayer actor, int colonyId, BlockPos pos) {
        if (!actor.blockPosition().closerThan(pos, 16)) throw new IllegalArgumentException("Open exploration at the Exploration Hut");
        return requireOwned(actor, colonyId, pos);
    }

    public static BuildingSurveyor requireOwned(ServerPlayer actor, int colonyId, BlockPos pos) {
        var colony = IColonyManager.getInstance().getColonyByDimension(colonyId, actor.level().dimension());
        // A missing colony and a non-owner raise the same SecurityException.
        if (colony == null || !actor.getUUID().equals(colony.getPermissions().getOwner())) throw new SecurityException("Only the colony owner can manage exploration");
        // Checked first, so the building and block-state reads below only run on a loaded chunk.
        if (!actor.serverLevel().hasChunkAt(pos)) {
            throw new IllegalArgumentException("Open surveys at the Exploration Hut");
        }
        var building = colony.getServerBuildingManager().getBuilding(pos);
        // The building type, its level, its tile entity and the block actually placed at pos must
        // all agree before the hut is returned.
        if (!(building instanceof BuildingSurveyor hut) || hut.getBuildingLevel() < 1 || hut.getTileEntity() == null
            || !actor.serverLevel().getBlockState(pos).is(SurveyorRegistration.HUT.get())) {
            throw new IllegalArgumentException("Build a Exploration Hut first");
        }
        return hut;
    }

    public static Optional<ICitizenData> worker(BuildingSurveyor hut) {
        var module = hut.getFirstModuleOccurance(WorkerBuildingModule.class);
        // Skips children, paused or diseased citizens, and citizens with another job or work
        // building. The result is empty when no assigned citizen qualifies.
        return module.getAssignedCitizen().stream()
            .filter(citizen -> !citizen.isChild() && !citizen.isPaused() && citizen.getJob() instanceof JobSurveyor
                && citizen.getWorkBuilding() == hut && citizen.getCitizenDiseaseHandler().getDisease() == null)
            .findFirst();
    }
}
