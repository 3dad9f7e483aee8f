// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.entity.pathfinding.pathresults;

import com.minecolonies.core.entity.pathfinding.pathjobs.AbstractPathJob;

public class PathResult<T extends AbstractPathJob> {
    public enum Status { IN_PROGRESS, REACHED, FAILED }

    private final T job;
    private Status status = Status.IN_PROGRESS;

    public PathResult(T job) { this.job = job; }
    public T getJob() { return job; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public boolean isDone() { return status != Status.IN_PROGRESS; }
    public boolean failedToReachDestination() { return status == Status.FAILED; }
}
