/*
 * After a failed track preparation has moved the machine to MSS_STOPPED, reports status 1 to the
 * original prepare continuation, whatever the stop returned.
 */
package com.evdelin.mediarenderer.service;

class RetryStoppedStateCallback implements MediaServiceStateMachine.StateChangeCallback {
    final PrepareTrackCallback owner;

    RetryStoppedStateCallback(PrepareTrackCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int statusCode, MediaServiceStateMachine.LifecycleState newState) {
        owner.owner.owner.callback.onResult(1, owner.owner.owner.updateMediaPlayer);
    }
}
