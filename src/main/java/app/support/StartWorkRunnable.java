package app.support;

import androidx.work.WorkerParameters;
import androidx.work.impl.f0_2;
import androidx.work.impl.v_2;

/**
 * Runnable that starts the work for a token through the processor.
 */

public class StartWorkRunnable implements Runnable {

    private f0_2 processor;
    private v_2 token;
    private WorkerParameters.a_2 params;

    public StartWorkRunnable(f0_2 processor,
                             v_2 token,
                             WorkerParameters.a_2 params) {
        this.processor = processor;
        this.token = token;
        this.params = params;
    }

    @Override
    public void run() {
        // The start call runs on whichever thread runs this; nothing is returned or logged here.
        processor.p().q(token, params);
    }
}
