/*
 * Executor that posts each runnable to a Handler on the main looper, so each runnable runs later
 * on the main thread in the order it was posted.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
