/*
 * Under the callback's lock, reads the task's result and passes it to onSuccess, unless the
 * listener has become null since scheduling.
 */
package tasks;

final class SuccessRunnable implements Runnable {
    final SuccessCallback callback;
    final Task task;

    SuccessRunnable(SuccessCallback successCallback, Task task) {
        this.callback = successCallback;
        this.task = task;
    }

    public final void run() {
        synchronized(SuccessCallback.getLock(this.callback)) {
            if (SuccessCallback.getListener(this.callback) != null) {
                SuccessCallback.getListener(this.callback).onSuccess(this.task.getResult());
            }

        }
    }
}
