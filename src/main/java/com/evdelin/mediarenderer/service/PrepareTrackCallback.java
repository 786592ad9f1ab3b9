/*
 * Receives the renderer's result for loading the selected track at its start position, the last
 * asynchronous step of doPrepare. On failure it publishes the error with code 1500, stops the
 * machine without player updates, and reports 1 through RetryStoppedStateCallback; with no service
 * it reports 1 at once. On success it forces the state back to MSS_PREPARING if it moved, then
 * reports 0.
 */
package com.evdelin.mediarenderer.service;

import app.util.Logger2;

import app.upnp7.Renderer;

class PrepareTrackCallback implements Renderer.StatusListener {
    final SelectResourceCallback owner;

    PrepareTrackCallback(SelectResourceCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onStatus(String mediaError) {
        if(MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "getMediaPlayer().prepareTrack().onError()");
        if(MediaServiceStateMachine.DEBUG) Logger2.error(MediaServiceStateMachine.TAG, "    error from getMediaPlayer().prepareTrack(): " + mediaError);
        if(MediaServiceStateMachine.DEBUG) Logger2.error(MediaServiceStateMachine.TAG, "       moving back to stopped lifecycle state");

        // owner.owner is the PrepareDeviceCallback whose callback is the original prepare
        // continuation.
        if (owner.owner.machine.mService == null) {
            owner.owner.callback.onResult(1, false);
            return;
        }

        owner.owner.machine.mService.updatePlaybackStateCompat(mediaError, 1500);
        owner.owner.machine.requestStateChange(MediaServiceStateMachine.LifecycleState.MSS_STOPPED, false, new RetryStoppedStateCallback(this));
    }

    @Override
    public void onComplete2() {
        if(MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "getMediaPlayer().prepareTrack().onComplete()");
        // The waiting continuation compares the current state with its target and steps from it,
        // so MSS_PREPARING is restored before success is reported.
        if(owner.owner.machine.mMusicServiceState != MediaServiceStateMachine.LifecycleState.MSS_PREPARING) {
            if(MediaServiceStateMachine.DEBUG) Logger2.warn(MediaServiceStateMachine.TAG, "   mMusicServiceState = "+owner.owner.machine.mMusicServiceState.name()+" expected "+ MediaServiceStateMachine.LifecycleState.MSS_PREPARING.name());
            if(MediaServiceStateMachine.DEBUG) Logger2.warn(MediaServiceStateMachine.TAG, "   Forcing state change to " + MediaServiceStateMachine.LifecycleState.MSS_PREPARING.name());
            owner.owner.machine.mMusicServiceState = MediaServiceStateMachine.LifecycleState.MSS_PREPARING;
            owner.owner.machine.logState(owner.owner.updateMediaPlayer);
        }

        int status = 0;
        owner.owner.callback.onResult(status, owner.owner.updateMediaPlayer);
    }
}
