/*
 * Runs a task-returning continuation for ContinuationForwarder and chains the target task to the
 * Task that the continuation returns.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationTaskRunnable implements Runnable {
    final ContinuationForwarder callback;
    final Task task;

    public final void run() {
        Task resultTask;
        try {
            // The continuation runs even for canceled or failed sources. The cast sits inside the
            // try, so a return value that is not a Task fails the target with a
            // ClassCastException.
            resultTask = (Task) ContinuationForwarder.getContinuation(this.callback).then(this.task);
        } catch (WrappedException e) {
            if (e.getCause() instanceof Exception) {
                ContinuationForwarder.getTaskImpl(this.callback).setException((Exception) e.getCause());
            } else {
                ContinuationForwarder.getTaskImpl(this.callback).setException(e);
            }
            return;
        } catch (Exception e) {
            ContinuationForwarder.getTaskImpl(this.callback).setException(e);
            return;
        }

        // A null return fails the target with a NullPointerException through onFailure instead of
        // leaving it unfinished.
        if (resultTask == null) {
            this.callback.onFailure(new NullPointerException("Continuation returned null"));
        } else {
            // Forward the outcome of the returned task to this continuation's task
            ContinuationForwarder callbackObj = this.callback;
            // The forwarding listeners run on the background executor, not on the executor this
            // runnable ran on.
            Executor executor = TaskExecutors.background;
            resultTask.addOnSuccessListener(executor, callbackObj);
            resultTask.addOnFailureListener(executor, this.callback);
            resultTask.addOnCanceledListener(executor, this.callback);
        }
    }

    ContinuationTaskRunnable(ContinuationForwarder continuationForwarder, Task task) {
        this.callback = continuationForwarder;
        this.task = task;
    }
}
