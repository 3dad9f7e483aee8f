/*
 * Runs a colony job whose AI does no work of its own. A single ticking transition out of IDLE
 * fires every 100 ticks, passes the job's citizen to MayorService.tick and stays in IDLE, so the
 * service runs on a fixed cadence for as long as the worker AI runs.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.IBooleanConditionSupplier;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.IStateSupplier;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.TickingTransition;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.jobs.AbstractJob;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;

import java.io.Serializable;

/** Mayor job; its AI only ticks the Mayor service every 100 ticks. */
public final class JobMayor extends AbstractJob<JobMayor.MayorAI, JobMayor> {
    public JobMayor(ICitizenData citizen) {
        super(citizen);
        setNameTag("Mayor");
    }

    @Override
    public MayorAI generateAI() {
        return new MayorAI(this);
    }

    public static final class MayorAI extends AbstractEntityAIBasic<JobMayor, BuildingBuilder> {
        MayorAI(JobMayor job) {
            super(job);
            // The condition always answers true and the supplier always returns IDLE, so this
            // transition repeats forever. Both lambdas are intersection-cast to Serializable.
            registerTarget(new TickingTransition<>(
                AIWorkerState.IDLE,
                (IBooleanConditionSupplier & Serializable) () -> true,
                (IStateSupplier & Serializable) () -> {
                    MayorService.tick(job.getCitizen());
                    return AIWorkerState.IDLE;
                },
                100
            ));
        }

        /**
         * Binds the worker to the builder's hut, which is the building MayorJobRegistration gives
         * the Mayor terminal module.
         */
        @Override
        public Class<BuildingBuilder> getExpectedBuildingClass() {
            return BuildingBuilder.class;
        }
    }
}
