/*
 * Task callback that, for canceled tasks only, schedules a CancellationRunnable on its executor to
 * call the OnCanceledListener.
 */
package tasks;

import com.google.android.gms.tasks.OnCanceledListener;

import java.util.concurrent.Executor;

final class CancellationCallback implements TaskCallback {
    private final Executor executor;
    private final Object lock = new Object();

    private OnCanceledListener listener;

    public CancellationCallback(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * These static accessors let CancellationRunnable read the listener and the lock, so it can
     * re-check the listener under the same lock when it finally runs.
     */
    static OnCanceledListener getListener(CancellationCallback cancellationCallback) {
        return cancellationCallback.listener;
    }

    static Object getLock(CancellationCallback cancellationCallback) {
        return cancellationCallback.lock;
    }

    public final void deliver(Task task) {
        if (task.isCanceled()) {
            synchronized(this.lock) {
                if (this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new CancellationRunnable(this));
        }
    }
}
