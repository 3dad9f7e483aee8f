/*
 * Adds a managed-couriers flag to each colony, kept in the colony's saved data. The flag is set in
 * one direction only: marking turns it on and flags the colony dirty so it gets saved, reading
 * resets it from the tag, and writing adds the key only when the flag is set. Reading checks only
 * whether the key is present, so the stored boolean value itself is never examined.
 */
package dev.valralin.compat.mixin;

import com.minecolonies.core.colony.Colony;

import dev.valralin.supply.ManagedCourierColony;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Persists whether this colony's couriers are managed. Saved data without the marker reads as
 * unmanaged.
 */
@Mixin(value = Colony.class, remap = false)
public abstract class CourierColonyMarkerMixin implements ManagedCourierColony {
    @Unique private boolean valraLin$managed;

    @Override
    public boolean valraLin$managedCouriers() {
        return this.valraLin$managed;
    }

    @Override
    public void valraLin$markManagedCouriers() {
        // The guard keeps repeated marks from calling markDirty again, so the colony is dirtied
        // only when the flag changes from false to true.
        if (!this.valraLin$managed) {
            this.valraLin$managed = true;
            ((Colony) (Object) this).markDirty();
        }
    }

    @Inject(method = "read", at = @At("HEAD"))
    private void valraLin$read(final CompoundTag tag, final HolderLookup.Provider provider, final CallbackInfo ci) {
        // Runs before the colony reads its own data. A tag without the key sets the flag back to
        // false, so a reload never keeps a value from before.
        this.valraLin$managed = tag.contains("valralin:managed_couriers");
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void valraLin$write(final CompoundTag tag, final HolderLookup.Provider provider,
            final CallbackInfoReturnable<CompoundTag> cir) {
        // Injected at RETURN so it adds to the tag that write hands back. An unmanaged colony
        // writes no key at all.
        if (this.valraLin$managed) {
            cir.getReturnValue().putBoolean("valralin:managed_couriers", true);
        }
    }
}
