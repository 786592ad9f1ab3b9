/*
 * Delivers a failed task's exception to the OnFailureListener while holding the callback's lock.
 */
package tasks;

import com.google.common.base.Preconditions;

final class FailureRunnable implements Runnable {
    final FailureCallback callback;
    final Task task;

    FailureRunnable(FailureCallback failureCallback, Task task) {
        this.callback = failureCallback;
        this.task = task;
    }

    public final void run() {
        synchronized(FailureCallback.getLock(this.callback)) {
            if (FailureCallback.getListener(this.callback) != null) {
                // checkNotNull throws a NullPointerException if the task has no exception at this
                // point.
                FailureCallback.getListener(this.callback).onFailure((Exception) Preconditions.checkNotNull(this.task.getException()));
            }

        }
    }
}
