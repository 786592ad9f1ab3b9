/*
 * Handles the service's answer to selectPlayableResource for one queue item. On success it chooses
 * a start position and asks the renderer to play the item from it, continuing in
 * PrepareTrackCallback. On failure it moves the machine to MSS_PAUSED without touching the player,
 * reports the status with false, and then publishes the message as a playback error.
 */
package com.evdelin.mediarenderer.service;

import android.support.v4.media.session.PlaybackStateCompat;

import app.ContentApplication;
import app.model.QueueItem;
import app.player.Bookmarks;
import app.util.IntStringCallback;
import app.util.Logger2;

import app.upnp7.UpnpPlayback;

class SelectResourceCallback implements IntStringCallback {
    final PrepareDeviceCallback owner;
    final QueueItem item;

    SelectResourceCallback(PrepareDeviceCallback owner, QueueItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(int statusCode, String statusMessage) {
        if(MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "selectPlayableResource().onComplete()");
        if(owner.machine.mService == null) {
            ContentApplication.assertFail();
        } else {
            if(statusCode == 0) {
                long resumeFrom;
                // For UpnpPlayback the saved bookmark is skipped, and the -1 is clamped to 0
                // below; any negative stored position also becomes 0, while a loaded 45000 stays
                // 45000.
                if (owner.machine.mService.getPlayback() instanceof UpnpPlayback) {
                    resumeFrom = -1;
                } else {
                    resumeFrom = Bookmarks.loadPosition(owner.machine.mService.getApplicationContext(), item.getPlaybackSource());
                }
                resumeFrom = Math.max(0, resumeFrom);

                if (MediaServiceStateMachine.DEBUG) Logger2.info(MediaServiceStateMachine.TAG, "calling getMediaPlayer().prepareTrack()");
                owner.machine.mService.getPlayback().playFrom(item, resumeFrom, new PrepareTrackCallback(this));
            } else {
                if (MediaServiceStateMachine.DEBUG)
                    Logger2.info(MediaServiceStateMachine.TAG, "    current track is not playable...move back to paused state");
                // Passes false for startServiceIfRequired, so no service stop is scheduled.
                owner.machine.enterPaused(false, false, MediaServiceStateMachine.LifecycleState.MSS_PAUSED);
                owner.callback.onResult(statusCode, false);
                owner.machine.mService.updatePlaybackStateCompat(statusMessage, PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR);
            }
        }
    }
}
