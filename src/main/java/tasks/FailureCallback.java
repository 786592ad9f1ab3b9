/*
 * Task callback that schedules a FailureRunnable only for tasks that finished neither successfully
 * nor by cancellation.
 */
package tasks;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.Executor;

final class FailureCallback implements TaskCallback {
    private final Executor executor;
    private final Object lock = new Object();

    private OnFailureListener listener;

    public FailureCallback(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * These accessors let FailureRunnable read the listener and re-check it under the same lock.
     */
    static OnFailureListener getListener(FailureCallback failureCallback) {
        return failureCallback.listener;
    }

    static Object getLock(FailureCallback failureCallback) {
        return failureCallback.lock;
    }

    public final void deliver(Task task) {
        // Cancellation is excluded here, so canceled tasks reach cancel listeners and not failure
        // listeners.
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized(this.lock) {
                if (this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new FailureRunnable(this, task));
        }
    }
}
