package app.support;

import androidx.work.impl.f0_2;
import androidx.work.impl.v_2;

import androidx.work.Logger;

/**
 * Runnable that stops the work for a token through the processor.
 */

public class StopWorkRunnable implements Runnable {

    private static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");
    private final f0_2 processor;
    private final v_2 token;
    private final boolean reschedule;

    public StopWorkRunnable(f0_2 processor,
                            v_2 token,
                            boolean reschedule) {
        this.processor = processor;
        this.token = token;
        this.reschedule = reschedule;
    }

    @Override
    public void run() {
        // reschedule chooses between t and u; either way the result is used only in the log line
        // below.
        boolean isInterrupted = (reschedule) ?
                processor.p().t(token) :
                processor.p().u(token);
        Logger.get().debug(TAG, "StopWorkRunnable for " + token.a().b() + "; Processor.stopWork = " + isInterrupted);

    }
}
