/*
 * Continues the sleep-timer restart in restartPlayback: after prepareForPlayback succeeds it
 * requests MSS_PLAYING, and otherwise it passes the failure straight to the wrapped callback.
 */
package com.evdelin.mediarenderer.service;

class PlayAfterPrepareCallback implements MediaServiceStateMachine.ResultCallback {
    final MediaServiceStateMachine machine;
    final MediaServiceStateMachine.ResultCallback callback;
    final boolean updateMediaPlayer;

    PlayAfterPrepareCallback(MediaServiceStateMachine machine, MediaServiceStateMachine.ResultCallback callback, boolean updateMediaPlayer) {
        this.machine = machine;
        this.callback = callback;
        this.updateMediaPlayer = updateMediaPlayer;
    }

    @Override
    public void onResult(int statusCode, boolean updateMediaPlayer) {
        if (statusCode == 0) {
            // The parameter hides the field: the prepare step's flag drives the play request,
            // while PlayingStateCallback reports the stored field.
            machine.requestStateChange(MediaServiceStateMachine.LifecycleState.MSS_PLAYING, updateMediaPlayer, new PlayingStateCallback(this));
        } else {
            callback.onResult(statusCode, updateMediaPlayer);
        }
    }
}
