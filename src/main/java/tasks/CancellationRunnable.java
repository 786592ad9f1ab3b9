/*
 * Executor-side half of CancellationCallback. Under the callback's lock it calls onCanceled, and
 * it skips the call if the listener has become null.
 */
package tasks;

final class CancellationRunnable implements Runnable {
    final CancellationCallback callback;

    CancellationRunnable(CancellationCallback cancellationCallback) {
        this.callback = cancellationCallback;
    }

    public final void run() {
        synchronized(CancellationCallback.getLock(this.callback)) {
            if (CancellationCallback.getListener(this.callback) != null) {
                CancellationCallback.getListener(this.callback).onCanceled();
            }

        }
    }
}
