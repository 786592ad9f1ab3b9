/*
 * Ends a failed device preparation once the fallback MSS_STOPPED request finishes, reporting 1
 * with the original flag whatever that request returned.
 */
package com.evdelin.mediarenderer.service;

class StoppedFallbackCallback implements MediaServiceStateMachine.StateChangeCallback {
    final PrepareDeviceCallback owner;

    StoppedFallbackCallback(PrepareDeviceCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int statusCode, MediaServiceStateMachine.LifecycleState newState) {
        owner.callback.onResult(1, owner.updateMediaPlayer);
    }
}
