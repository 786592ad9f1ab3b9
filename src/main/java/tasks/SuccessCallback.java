/*
 * Task callback that, for successful tasks only, schedules a SuccessRunnable on its executor to
 * hand the result to the OnSuccessListener.
 */
package tasks;

import java.util.concurrent.Executor;

final class SuccessCallback implements TaskCallback {
    private final Executor executor;
    private final Object lock = new Object();

    private OnSuccessListener listener;

    public SuccessCallback(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnSuccessListener getListener(SuccessCallback successCallback) {
        return successCallback.listener;
    }

    static Object getLock(SuccessCallback successCallback) {
        return successCallback.lock;
    }

    public final void deliver(Task task) {
        if (task.isSuccessful()) {
            // The lock guards the listener field. With no listener nothing is scheduled, and
            // SuccessRunnable re-checks the listener under the same lock.
            synchronized(this.lock) {
                if (this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new SuccessRunnable(this, task));
        }
    }
}
