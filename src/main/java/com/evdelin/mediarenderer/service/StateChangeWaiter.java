/*
 * Acts as a watchdog on its own thread for each transitionTo change. It blocks on the shared latch
 * for up to 20 seconds. If the change's callback counts down in time, it only logs. Otherwise it
 * posts ErrorCallbackPoster to the main thread with status 5, or with status 1 if the wait is
 * interrupted.
 */
package com.evdelin.mediarenderer.service;

import android.os.Handler;
import android.os.Looper;

import app.ContentApplication;
import app.util.Logger2;

import java.util.concurrent.TimeUnit;

class StateChangeWaiter implements Runnable {
    final MediaServiceStateMachine machine;
    final MediaServiceStateMachine.StateChangeCallback callback;
    final String traceName;

    StateChangeWaiter(MediaServiceStateMachine machine, MediaServiceStateMachine.StateChangeCallback callback, String traceName) {
        this.machine = machine;
        this.callback = callback;
        this.traceName = traceName;
    }

    private void postError(int statusCode) {
        // Posting through a main-looper Handler keeps the state and callback updates on the main
        // thread, where the machine runs.
        new Handler(Looper.getMainLooper()).post(new ErrorCallbackPoster(this, statusCode));
    }

    @Override
    public void run() {
        try {
            ContentApplication.assertionsEnabled();
            // transitionTo installs a fresh latch before starting this thread, and await returns
            // true only if that latch reaches zero within the limit.
            if (MediaServiceStateMachine.mStateChangeLatch.await(20, TimeUnit.SECONDS)) {
                if (MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "  state change occurred within allowed time");
            } else {
                if (MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "  state change timed out");
                postError(5);
            }
        } catch (InterruptedException e) {
            if (MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "  state change exception: " + e);
            postError(1);
        }
    }
}
