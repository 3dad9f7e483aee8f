/*
 * Keeps a saved animal home that could not be resolved when AnimalData was loaded, and attaches it
 * later once the building can be found. After deserializeNBT, if no home building was set but an
 * "animalhome" position other than the origin was stored, that position is held as pending. Each
 * getHomeBuilding call and each client view serialization first tries to resolve it through the
 * colony's server building manager. Saving writes the pending position back so it survives another
 * save, and any setHomeBuilding call clears it.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.util.BlockPosUtil;
import com.minecolonies.core.colony.AnimalData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Defers resolving a saved animal home until the colony's buildings can be looked up.
 */
@Mixin(value = AnimalData.class, remap = false)
public abstract class AnimalHomeLoadOrderMixin
{
    @Shadow @Final private IColony colony;
    @Shadow private IBuilding homeBuilding;
    /**
     * Position read from NBT whose building could not be found yet; null when nothing is waiting.
     */
    @Unique private BlockPos valraLin$pendingHome;

    @Inject(method = "deserializeNBT", at = @At("RETURN"))
    private void valraLin$rememberHome(final HolderLookup.Provider provider, final CompoundTag nbt,
                                             final CallbackInfo callbackInfo)
    {
        // Reset on every load so a position from an earlier deserialize is not reapplied over
        // newer data.
        valraLin$pendingHome = null;
        if (homeBuilding == null && nbt.contains("animalhome"))
        {
            final BlockPos position = BlockPosUtil.read(nbt, "animalhome");
            // The origin position counts as no saved home and is never held.
            if (!position.equals(BlockPos.ZERO))
            {
                valraLin$pendingHome = position;
            }
        }
    }

    @Inject(method = "getHomeBuilding", at = @At("HEAD"))
    private void valraLin$resolveHome(final CallbackInfoReturnable<IBuilding> callback)
    {
        valraLin$resolvePending();
    }

    @Inject(method = "serializeViewNetworkData", at = @At("HEAD"))
    private void valraLin$resolveForClients(final RegistryFriendlyByteBuf buffer, final CallbackInfo callbackInfo)
    {
        valraLin$resolvePending();
    }

    @Unique
    private void valraLin$resolvePending()
    {
        if (valraLin$pendingHome != null)
        {
            // Returns null while the building is not yet registered; the pending position then
            // stays and is retried on the next lookup or view sync.
            final IBuilding building = colony.getServerBuildingManager().getBuilding(valraLin$pendingHome);
            if (building != null)
            {
                ((AnimalData)(Object)this).setHomeBuilding(building);
            }
        }
    }

    @Inject(method = "serializeNBT", at = @At("RETURN"))
    private void valraLin$savePendingHome(final HolderLookup.Provider provider,
                                                final CallbackInfoReturnable<CompoundTag> callback)
    {
        if (homeBuilding == null && valraLin$pendingHome != null)
        {
            // Writes into the tag the original method returns, so an unresolved home is saved
            // under the same key and read again on the next load.
            BlockPosUtil.write(callback.getReturnValue(), "animalhome", valraLin$pendingHome);
        }
    }

    @Inject(method = "setHomeBuilding", at = @At("HEAD"))
    private void valraLin$explicitHome(final IBuilding building, final CallbackInfo callbackInfo)
    {
        // Every explicit assignment drops the pending position, including the one made by the
        // resolve step, so resolution happens at most once.
        valraLin$pendingHome = null;
    }

    @Inject(method = "onRemoveBuilding", at = @At("HEAD"))
    private void valraLin$removedHome(final IBuilding building, final CallbackInfo callbackInfo)
    {
        // Compares the pending position with the removed building's ID; on a match,
        // setHomeBuilding(null) also clears the pending position through the HEAD hook.
        if (valraLin$pendingHome != null && valraLin$pendingHome.equals(building.getID()))
        {
            ((AnimalData)(Object)this).setHomeBuilding(null);
        }
    }
}
