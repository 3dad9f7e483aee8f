// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.jobs.registry;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.core.colony.jobs.AbstractJob;
import com.minecolonies.core.colony.jobs.views.DefaultJobView;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class JobEntry {
    private final Function<ICitizenData, ? extends AbstractJob<?, ?>> producer;
    private final Supplier<BiFunction<IColonyView, ICitizenData, DefaultJobView>> viewProducer;
    private final ResourceLocation key;

    JobEntry(Builder b) { producer = b.producer; viewProducer = b.viewProducer; key = b.key; }

    public ResourceLocation getKey() { return key; }
    public Supplier<BiFunction<IColonyView, ICitizenData, DefaultJobView>> getJobViewProducer() { return viewProducer; }

    public AbstractJob<?, ?> produceJob(ICitizenData citizen) {
        AbstractJob<?, ?> job = producer.apply(citizen);
        job.setRegistryEntry(this);
        return job;
    }

    public static class Builder {
        private Function<ICitizenData, ? extends AbstractJob<?, ?>> producer;
        private Supplier<BiFunction<IColonyView, ICitizenData, DefaultJobView>> viewProducer;
        private ResourceLocation key;

        public Builder setJobProducer(Function<ICitizenData, ? extends AbstractJob<?, ?>> producer) { this.producer = producer; return this; }
        public Builder setJobViewProducer(Supplier<BiFunction<IColonyView, ICitizenData, DefaultJobView>> viewProducer) { this.viewProducer = viewProducer; return this; }
        public Builder setRegistryName(ResourceLocation key) { this.key = key; return this; }
        /**
         * This stub builds an entry even when the producer, view producer or key was never set,
         * leaving that field null, unlike MineColonies, whose builder rejects a missing value.
         */
        public JobEntry createJobEntry() { return new JobEntry(this); }
    }
}
