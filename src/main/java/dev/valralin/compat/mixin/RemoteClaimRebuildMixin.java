/*
 * Hooks the end of backup chunk reclaiming and passes the colony to
 * RemoteClaimService.reconcileColony after the original reclaim code has finished.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.util.BackUpHelper;

import dev.valralin.remote.RemoteClaimService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BackUpHelper.class, remap = false)
public abstract class RemoteClaimRebuildMixin {
    /**
     * TAIL puts the call after the reclaim logic, so reconciliation works on the claims that were
     * just restored rather than on the state before them.
     */
    @Inject(method = "reclaimChunks", at = @At("TAIL"))
    private static void valraLin$restoreRemote(final Colony colony, final CallbackInfo info) {
        RemoteClaimService.reconcileColony(colony);
    }
}
