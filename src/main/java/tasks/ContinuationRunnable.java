/*
 * Runs a continuation for ContinuationCallback and settles the callback's target task with the
 * outcome.
 */
package tasks;

final class ContinuationRunnable implements Runnable {
    final ContinuationCallback callback;
    final Task task;

    public final void run() {
        Object resultObject;

        // A canceled source cancels the target without calling the continuation. A failed source
        // still reaches then, which must inspect the task itself.
        if (this.task.isCanceled()) {
            ContinuationCallback.getTaskImpl(this.callback).cancel();
        } else {
            WrappedException exactException;
            try {
                resultObject = ContinuationCallback.getContinuation(this.callback).then(this.task);
            } catch (WrappedException e) {
                exactException = e;
                // Unwrap the original exception where there is one
                if (exactException.getCause() instanceof Exception) {
                    ContinuationCallback.getTaskImpl(this.callback).setException((Exception) exactException.getCause());
                } else {
                    // Reached when the cause is null or is not an Exception, such as an Error; the
                    // wrapper itself is stored instead.
                    ContinuationCallback.getTaskImpl(this.callback).setException(exactException);
                }
                return;
            } catch (Exception e) {
                ContinuationCallback.getTaskImpl(this.callback).setException(e);
                return;
            }

            // Only a normal return from then reaches this line; a null return becomes a null
            // result.
            ContinuationCallback.getTaskImpl(this.callback).setResult(resultObject);
        }
    }

    ContinuationRunnable(ContinuationCallback continuationCallback, Task task) {
        this.callback = continuationCallback;
        this.task = task;
    }
}
