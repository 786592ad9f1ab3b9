/*
 * Task callback that schedules a CompleteRunnable on its executor for every task delivered to it,
 * whether the task succeeded, failed or was canceled.
 */
package tasks;

import java.util.concurrent.Executor;

final class CompletionCallback implements TaskCallback {
    private final Executor executor;
    private final Object lock = new Object();

    private OnCompleteListener listener;

    public CompletionCallback(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(CompletionCallback completionCallback) {
        return completionCallback.listener;
    }

    static Object getLock(CompletionCallback completionCallback) {
        return completionCallback.lock;
    }

    public final void deliver(Task task) {
        // With a null listener nothing is scheduled. CompleteRunnable checks the listener again
        // under the lock when it runs.
        synchronized(this.lock) {
            if (this.listener == null) {
                return;
            }
        }

        this.executor.execute(new CompleteRunnable(this, task));
    }
}
