/*
 * Task callback that, whatever the source task's outcome, schedules a ContinuationRunnable on its
 * executor. That runnable applies the continuation and settles taskImpl with the result.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationCallback implements TaskCallback {
    private final Executor executor;
    private final Continuation continuation;
    private final TaskImpl taskImpl;

    public final void deliver(Task task) {
        ContinuationRunnable runnable = new ContinuationRunnable(this, task);
        this.executor.execute(runnable);
    }

    /**
     * These static accessors let ContinuationRunnable read the private continuation and target
     * task.
     */
    static Continuation getContinuation(ContinuationCallback continuationCallback) {
        return continuationCallback.continuation;
    }

    static TaskImpl getTaskImpl(ContinuationCallback continuationCallback) {
        return continuationCallback.taskImpl;
    }

    public ContinuationCallback(Executor executor, Continuation continuation, TaskImpl taskImpl) {
        super();
        this.executor = executor;
        this.continuation = continuation;
        this.taskImpl = taskImpl;
    }
}
