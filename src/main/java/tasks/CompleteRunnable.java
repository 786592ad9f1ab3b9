/*
 * Runs on the callback's executor and, while holding the callback's lock, passes the task to
 * onComplete unless the listener is null by then.
 */
package tasks;

final class CompleteRunnable implements Runnable {
    final CompletionCallback callback;
    final Task task;

    CompleteRunnable(CompletionCallback completionCallback, Task task) {
        this.callback = completionCallback;
        this.task = task;
    }

    public final void run() {
        synchronized(CompletionCallback.getLock(this.callback)) {
            if (CompletionCallback.getListener(this.callback) != null) {
                CompletionCallback.getListener(this.callback).onComplete(this.task);
            }

        }
    }
}
