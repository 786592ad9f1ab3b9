/*
 * Forwards the MSS_PLAYING request's status to the restart's callback, dropping the new state and
 * reporting the flag captured at restart time.
 */
package com.evdelin.mediarenderer.service;

class PlayingStateCallback implements MediaServiceStateMachine.StateChangeCallback {
    final PlayAfterPrepareCallback owner;

    PlayingStateCallback(PlayAfterPrepareCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int statusCode, MediaServiceStateMachine.LifecycleState newState) {
        owner.callback.onResult(statusCode, owner.updateMediaPlayer);
    }
}
