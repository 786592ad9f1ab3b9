/*
 * Passes a work token and its runtime extras to the WorkManagerImpl processor's q method when run;
 * as a Runnable, the call can be submitted to an executor.
 */
package app.support;

import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.StartStopToken;

/**
 * Runnable that starts the work for a token through the processor.
 */

public class StartWorkRunnable implements Runnable {

    private WorkManagerImpl processor;
    private StartStopToken token;
    private WorkerParameters.RuntimeExtras params;

    public StartWorkRunnable(WorkManagerImpl processor,
                             StartStopToken token,
                             WorkerParameters.RuntimeExtras params) {
        this.processor = processor;
        this.token = token;
        this.params = params;
    }

    @Override
    public void run() {
        processor.getProcessor().q(token, params);
    }
}
