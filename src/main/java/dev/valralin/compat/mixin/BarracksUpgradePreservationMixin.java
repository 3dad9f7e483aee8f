/*
 * Wraps getBluePrint on building and creative building structure handlers in a server level,
 * returning a blueprint that BarracksTowerPreservation has adjusted to keep existing barracks
 * towers. The adjusted blueprint is cached together with the original instance and a tower
 * signature. Both the signature and the comparison are computed on every call, and the blueprint
 * is rebuilt only when the original instance or the signature changes. Other handlers, non-server
 * levels and null blueprints pass through.
 */
package dev.valralin.compat.mixin;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.structure.AbstractStructureHandler;
import com.minecolonies.api.util.CreativeBuildingStructureHandler;
import com.minecolonies.core.entity.ai.workers.util.BuildingStructureHandler;

import dev.valralin.integration.BarracksTowerPreservation;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands builders a blueprint that preserves existing barracks towers, rebuilt whenever the
 * blueprint or the tower signature changes.
 */
@Mixin(value = AbstractStructureHandler.class, remap = false)
public abstract class BarracksUpgradePreservationMixin
{
    /**
     * Starts empty; because the original is null at first, the first call always rebuilds.
     */
    @Unique private List<Object> valraLin$signature = List.of();
    /**
     * Compared by identity, so a new blueprint instance with the same content still triggers a
     * rebuild.
     */
    @Unique private Blueprint valraLin$original;
    @Unique private Blueprint valraLin$protected;

    @Inject(method = "getBluePrint", at = @At("RETURN"), cancellable = true)
    private void valraLin$preserveTowers(final CallbackInfoReturnable<Blueprint> callback)
    {
        final AbstractStructureHandler handler = (AbstractStructureHandler)(Object)this;
        if (!(handler instanceof BuildingStructureHandler<?, ?>) &&
            !(handler instanceof CreativeBuildingStructureHandler))
        {
            return;
        }

        if (!(handler.getWorld() instanceof final ServerLevel level) || callback.getReturnValue() == null)
        {
            return;
        }

        // Recomputed on every call, so tower changes in the world are noticed even while the
        // blueprint instance stays the same.
        final List<Object> signature = BarracksTowerPreservation.signature(level, handler.getCenterPos(), callback.getReturnValue());
        if (valraLin$original != callback.getReturnValue() || !signature.equals(valraLin$signature))
        {
            valraLin$signature = signature;
            valraLin$original = callback.getReturnValue();
            valraLin$protected = BarracksTowerPreservation.protect(level, handler.getCenterPos(),
                valraLin$original);
        }
        // The cached protected blueprint is returned even when nothing changed.
        callback.setReturnValue(valraLin$protected);
    }
}
