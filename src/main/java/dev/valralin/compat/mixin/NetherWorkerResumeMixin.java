package dev.valralin.compat.mixin;

import com.minecolonies.core.colony.jobs.JobNetherWorker;
import com.minecolonies.core.entity.ai.workers.production.EntityAIWorkNether;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the Nether work AI reporting work while its job's expedition is
 * underway, so the AI resumes the trip instead of idling.
 */
@Mixin(value = EntityAIWorkNether.class, remap = false)
public abstract class NetherWorkerResumeMixin {

    /**
     * Holds the job passed to the constructor so hasWorkToDo can read its expedition state later.
     */
    @Unique
    private JobNetherWorker valraLin$job;

    /**
     * Injected at RETURN so the job is stored only after the original constructor has finished.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void valraLin$rememberJob(final JobNetherWorker job, final CallbackInfo ci) {
        this.valraLin$job = job;
    }

    /**
     * While the expedition is underway force {@code hasWorkToDo}
     * to true.
     */
    @Inject(method = "hasWorkToDo", at = @At("HEAD"), cancellable = true)
    private void valraLin$resumeExpedition(final CallbackInfoReturnable<Boolean> cir) {
        // With no stored job, the original hasWorkToDo decides.
        if (valraLin$job == null) {
            return;
        }
        // Only an active Nether trip forces true; otherwise the original check still runs.
        if (valraLin$job.isInNether()) {
            cir.setReturnValue(true);
        }
    }
}
