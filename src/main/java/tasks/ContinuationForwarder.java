/*
 * Callback for continuations that return a task, with two roles. As a TaskCallback, deliver
 * schedules a ContinuationTaskRunnable that calls the continuation. As the success, failure and
 * cancel listener on the task that continuation returns, it copies that task's result, exception
 * or cancellation onto taskImpl, so taskImpl finishes only when the returned task does.
 */
package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.Executor;

final class ContinuationForwarder implements OnSuccessListener, OnFailureListener, OnCanceledListener, TaskCallback {
    private final Executor executor;
    private final Continuation continuation;
    private final TaskImpl taskImpl;

    public final void onSuccess(Object resultObject) {
        this.taskImpl.setResult(resultObject);
    }

    public final void onFailure(Exception exception) {
        this.taskImpl.setException(exception);
    }

    /**
     * A canceled inner task cancels taskImpl instead of failing it.
     */
    public final void onCanceled() {
        this.taskImpl.cancel();
    }

    public final void deliver(Task task) {
        ContinuationTaskRunnable runnable = new ContinuationTaskRunnable(this, task);
        this.executor.execute(runnable);
    }

    static Continuation getContinuation(ContinuationForwarder continuationForwarder) {
        return continuationForwarder.continuation;
    }

    static TaskImpl getTaskImpl(ContinuationForwarder continuationForwarder) {
        return continuationForwarder.taskImpl;
    }

    public ContinuationForwarder(Executor executor, Continuation continuation, TaskImpl taskImpl) {
        super();
        this.executor = executor;
        this.continuation = continuation;
        this.taskImpl = taskImpl;
    }
}
