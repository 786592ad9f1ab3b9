/*
 * Runs on the main thread after a tracked state change times out or its wait is interrupted. It
 * clears the machine's in-progress timestamp, reports the failure status with the current
 * lifecycle state, and closes the trace.
 */
package com.evdelin.mediarenderer.service;

import app.util.Logger2;

class ErrorCallbackPoster implements Runnable {
    final StateChangeWaiter owner;
    final int statusCode;

    ErrorCallbackPoster(StateChangeWaiter owner, int statusCode) {
        this.owner = owner;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        if(MediaServiceStateMachine.DEBUG) Logger2.alert(MediaServiceStateMachine.TAG, "### executeErrorCallbackOnUiThread => zeroing mLastStateChangeStarted from " + owner.machine.mLastStateChangeStarted);
        // Zeroing lets the next transitionTo or requestTransition go ahead instead of being
        // ignored.
        owner.machine.mLastStateChangeStarted = 0;
        if(owner.callback != null) {
            owner.callback.onStateChanged(statusCode, owner.machine.mMusicServiceState);
        }
        owner.machine.markTraceEnd(owner.traceName);
    }
}
