/*
 * Runnable that, when run, cancels a still-pending Future with interruption allowed, logs that the
 * async task took too long, then runs an optional timeout callback.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zza;

import java.util.concurrent.Future;

public final class TimeoutCanceller implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutCanceller(Future future, Runnable r) {
        this.future = future;
        this.onTimeout = r;
    }

    public final void run() {
        Future future = this.future;
        // A future that already finished or was cancelled is left alone, and the callback is
        // skipped.
        if (!future.isDone() && !future.isCancelled()) {
            Runnable r = this.onTimeout;
            future.cancel(true);
            zza.zzk("BillingClient", "Async task is taking too long, cancel it!");
            if (r != null) {
                r.run();
            }
        }
    }
}
