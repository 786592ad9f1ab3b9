/*
 * Stops work for a token through the WorkManagerImpl processor and logs the processor's boolean
 * answer at debug level.
 */
package app.support;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.StartStopToken;

import androidx.work.Logger;

/**
 * Runnable that stops the work for a token through the processor.
 */

public class StopWorkRunnable implements Runnable {

    private static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");
    private final WorkManagerImpl processor;
    private final StartStopToken token;
    private final boolean reschedule;

    public StopWorkRunnable(WorkManagerImpl processor,
                            StartStopToken token,
                            boolean reschedule) {
        this.processor = processor;
        this.token = token;
        this.reschedule = reschedule;
    }

    @Override
    public void run() {
        // reschedule picks which processor method is called, t when true and u when false; both
        // return the boolean that is logged.
        boolean isInterrupted = (reschedule) ?
                processor.getProcessor().t(token) :
                processor.getProcessor().u(token);
        Logger.get().debug(TAG, "StopWorkRunnable for " + token.a().b() + "; Processor.stopWork = " + isInterrupted);

    }
}
