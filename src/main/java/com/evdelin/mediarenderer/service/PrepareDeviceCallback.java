/*
 * Listens for the renderer's device preparation result during doPrepare. On error it publishes the
 * message as a playback error, moves the machine to MSS_STOPPED without player updates, and then
 * reports status 1. On completion it selects a playable resource for the current track and hands
 * control to SelectResourceCallback. With no current track, it reports success without a player
 * update.
 */
package com.evdelin.mediarenderer.service;

import android.support.v4.media.session.PlaybackStateCompat;

import app.ContentApplication;
import app.model.QueueItem;
import app.util.Logger2;

import app.upnp7.Renderer;

class PrepareDeviceCallback implements Renderer.StatusListener {
    final MediaServiceStateMachine machine;
    final MediaServiceStateMachine.ResultCallback callback;
    final boolean updateMediaPlayer;

    PrepareDeviceCallback(MediaServiceStateMachine machine, MediaServiceStateMachine.ResultCallback callback, boolean updateMediaPlayer) {
        this.machine = machine;
        this.callback = callback;
        this.updateMediaPlayer = updateMediaPlayer;
    }

    @Override
    public void onStatus(String mediaError) {
        if(MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "getMediaPlayer().prepareDevice().onError()");

        String logMessage = "error from getMediaPlayer().prepareDevice(): " + mediaError;
        if(MediaServiceStateMachine.DEBUG) Logger2.error(MediaServiceStateMachine.TAG, "    " +logMessage);
        if(MediaServiceStateMachine.DEBUG) Logger2.error(MediaServiceStateMachine.TAG, "       moving back to stopped lifecycle state");
        if(machine.mService != null) {
            // The error text becomes the session's playback error, with the library's
            // unknown-error code.
            machine.mService.updatePlaybackStateCompat(mediaError, PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR);
        }

        // The nested stop is untracked; StoppedFallbackCallback ignores its outcome and reports 1.
        machine.requestStateChange(MediaServiceStateMachine.LifecycleState.MSS_STOPPED, false, new StoppedFallbackCallback(this));
    }

    @Override
    public void onComplete2() {
        if(MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "getMediaPlayer().prepareDevice().onComplete()");
        if(machine.mService == null) {
            ContentApplication.assertFail();
            return;
        }

        final QueueItem currentTrack = machine.mService.getCurrentTrack();
        // With no track there is nothing to load, so 0 with false lets the waiting step continue
        // without player work.
        if(currentTrack == null) {
            callback.onResult(0, false);
            return;
        }

        if(MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "calling selectPlayableResource()");
        machine.selectPlayableResource(currentTrack, new SelectResourceCallback(this, currentTrack));
    }
}
