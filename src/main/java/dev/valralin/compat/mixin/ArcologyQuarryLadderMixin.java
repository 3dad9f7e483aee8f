/*
 * Replaces goToNextStage for the quarrier on the two Arcology Horizons quarry shaft work orders so
 * the shaft is built one layer at a time. When the handler runs out of stages for the current
 * layer, the layer iterator moves to the previous layer index, three total stages are set, and the
 * stage is reset to BUILD_SOLID, so each layer repeats the full stage sequence. Finishing layer 0
 * ends the build, and so does a clear result at or below the world's minimum build height. Other
 * work orders use the original method.
 */
package dev.valralin.compat.mixin;

import com.ldtteam.structurize.placement.StructurePhasePlacementResult;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingMiner;
import com.minecolonies.core.colony.jobs.JobQuarrier;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructureWithWorkOrder;
import com.minecolonies.core.entity.ai.workers.production.EntityAIQuarrier;
import com.minecolonies.core.entity.ai.workers.util.BuildingProgressStage;
import com.minecolonies.core.entity.ai.workers.util.BuildingStructureHandler;
import com.minecolonies.core.entity.ai.workers.util.LayerBlueprintIterator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Steps an Arcology quarry shaft down its layers, restarting the build stages for each remaining layer.
 */
@Mixin(value = EntityAIQuarrier.class, remap = false)
public abstract class ArcologyQuarryLadderMixin extends AbstractEntityAIStructureWithWorkOrder<JobQuarrier, BuildingMiner>
{
    protected ArcologyQuarryLadderMixin(final JobQuarrier job)
    {
        super(job);
    }

    @Inject(method = "goToNextStage", at = @At("HEAD"), cancellable = true, require = 1)
    private void valraLin$completeAccessLayer(final StructurePhasePlacementResult result,
                                                    final CallbackInfoReturnable<Boolean> callback)
    {
        final IBuilderWorkOrder order = building.getWorkOrder();
        if (order == null || !"Arcology Horizons".equals(order.getStructurePack())
            || (!order.getStructurePath().equals("infrastructure/mineshafts/simplequarryshaft1.blueprint")
                && !order.getStructurePath().equals("infrastructure/mineshafts/mediumquarryshaft1.blueprint")))
        {
            return;
        }

        // structurePlacer pairs the placer with its handler; the cast expects the placer to
        // iterate by layer.
        final StructurePlacer placer = structurePlacer.getA();
        final LayerBlueprintIterator iterator = (LayerBlueprintIterator) placer.getIterator();
        final BuildingStructureHandler<JobQuarrier, BuildingMiner> handler = structurePlacer.getB();
        // Read before nextStage so the layer just finished is known.
        final int completedLayer = iterator.getLayer();
        // False means this layer has no stages left.
        if (!handler.nextStage())
        {
            if (completedLayer == 0)
            {
                // Layer 0 was the last one, so false reports that no further stage remains.
                callback.setReturnValue(false);
                return;
            }
            iterator.setLayer(completedLayer - 1);
            // Three stages per layer, starting again from BUILD_SOLID.
            building.setTotalStages(3);
            handler.setStage(BuildingProgressStage.BUILD_SOLID);
        }
        else if (handler.getStage() == BuildingProgressStage.CLEAR
                 && result.getBlockResult().getWorldPos().getY() <= this.worker.level().getMinBuildHeight())
        {
            callback.setReturnValue(false);
            return;
        }
        // True tells the caller another stage or layer remains.
        callback.setReturnValue(true);
    }
}
