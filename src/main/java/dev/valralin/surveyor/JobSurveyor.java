/*
 * Explorer job: sets the name tag and supplies an AI whose only registered transition keeps the
 * worker in IDLE, checked every 20 ticks. The AI does no work of its own, and GatheringService
 * moves the Explorer through ExpeditionTravel instead.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.ai.statemachine.states.AIWorkerState;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.IBooleanConditionSupplier;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.IStateSupplier;
import com.minecolonies.api.entity.ai.statemachine.tickratestatemachine.TickingTransition;
import com.minecolonies.core.colony.jobs.AbstractJob;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIBasic;

import java.io.Serializable;

public final class JobSurveyor extends AbstractJob<JobSurveyor.SurveyorAI, JobSurveyor> {
    public JobSurveyor(ICitizenData citizen) { super(citizen); setNameTag("Explorer"); }
    @Override
    public SurveyorAI generateAI() { return new SurveyorAI(this); }
    public static final class SurveyorAI extends AbstractEntityAIBasic<JobSurveyor, BuildingSurveyor> {
        SurveyorAI(JobSurveyor job) {
            super(job);
            // The intersection casts make the always-true condition and the IDLE supplier
            // Serializable lambdas.
            registerTarget(new TickingTransition(AIWorkerState.IDLE, (IBooleanConditionSupplier & Serializable) () -> true, (IStateSupplier & Serializable) () -> AIWorkerState.IDLE, 20));
        }
        @Override public Class<BuildingSurveyor> getExpectedBuildingClass() { return BuildingSurveyor.class; }
    }
}
