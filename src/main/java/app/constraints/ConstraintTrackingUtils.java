/*
 * Static helpers that complete a WorkManager SettableFuture with a worker result, failure or
 * retry, and report whether that completion took effect.
 */
package app.constraints;

import androidx.work.impl.utils.futures.SettableFuture;

import androidx.work.Logger;

public abstract class ConstraintTrackingUtils {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr");

    public static final String getTag() {
        return TAG;
    }

    public static final boolean isEnqueued(SettableFuture isEnqueued) {
        return hasEnqueuedState(isEnqueued);
    }

    public static final boolean isBlocked(SettableFuture isBlocked) {
        return hasBlockedState(isBlocked);
    }

    private static final boolean hasEnqueuedState(SettableFuture future) {
        // SettableFuture.set returns false when the future is already done, so only the first
        // result set wins.
        return future.set(androidx.work.ListenableWorker.Result.failure());
    }

    private static final boolean hasBlockedState(SettableFuture future) {
        return future.set(androidx.work.ListenableWorker.Result.retry());
    }
}
