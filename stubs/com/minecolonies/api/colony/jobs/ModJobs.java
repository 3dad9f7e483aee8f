// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.jobs.AbstractJob;
import com.minecolonies.core.colony.jobs.JobBuilder;
import com.minecolonies.core.colony.jobs.JobDeliveryman;
import com.minecolonies.core.colony.jobs.JobMiner;
import com.minecolonies.core.colony.jobs.JobNetherWorker;
import com.minecolonies.core.colony.jobs.JobQuarrier;
import com.minecolonies.core.colony.jobs.views.DefaultJobView;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** MineColonies' jobs, registered in CommonMinecoloniesAPIImpl.JOB_REGISTRY. Jobs without own code use JobGeneric. */
public final class ModJobs {
    private ModJobs() {}

    public static final Supplier<JobEntry> builder = job("builder", JobBuilder::new);
    public static final Supplier<JobEntry> delivery = job("deliveryman", JobDeliveryman::new);
    public static final Supplier<JobEntry> miner = job("miner", JobMiner::new);
    public static final Supplier<JobEntry> quarrier = job("quarrier", JobQuarrier::new);
    public static final Supplier<JobEntry> netherworker = job("netherworker", JobNetherWorker::new);
    /**
     * In this stub the lumberjack, planter, florist, knight and sawmill jobs all share an idle
     * job, unlike MineColonies, where each has its own job class and worker AI.
     */
    public static final Supplier<JobEntry> lumberjack = job("lumberjack", JobGeneric::new);
    public static final Supplier<JobEntry> planter = job("planter", JobGeneric::new);
    public static final Supplier<JobEntry> florist = job("florist", JobGeneric::new);
    public static final Supplier<JobEntry> knight = job("knight", JobGeneric::new);
    public static final Supplier<JobEntry> sawmill = job("sawmill", JobGeneric::new);

    private static Supplier<JobEntry> job(String name, Function<ICitizenData, ? extends AbstractJob<?, ?>> producer) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecolonies", name);
        JobEntry entry = new JobEntry.Builder().setJobProducer(producer).setJobViewProducer(() -> DefaultJobView::new).setRegistryName(id).createJobEntry();
        // This stub registers each entry as soon as the class is loaded and hands back a fixed
        // supplier, unlike MineColonies, which registers its jobs through a deferred register
        // during mod loading.
        Registry.register(CommonMinecoloniesAPIImpl.JOB_REGISTRY, id, entry);
        return () -> entry;
    }

    /** A job whose work the stand-in does not model: its AI idles. */
    public static final class JobGeneric extends AbstractJob<com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic.Idle, JobGeneric> {
        public JobGeneric(ICitizenData citizen) { super(citizen); }
        @Override public com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic.Idle generateAI() { return new com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic.Idle(this); }
    }
}
