/*
 * Completion callback for loading the media queue. Whatever the completion code, it posts a
 * QueueInitRunnable to the main thread, carrying the service, queue and intent held here, so the
 * queued work runs on that thread.
 */
package com.evdelin.mediarenderer.service;

import android.content.Intent;

import app.mediaqueue.PlaybackManager;
import app.util.CompletionListener;
import app.util.ThreadUtils;

class MediaQueueLoadListener implements CompletionListener {
    final MusicService service;
    final PlaybackManager queue;
    final Intent intent;

    MediaQueueLoadListener(MusicService service, PlaybackManager queue, Intent intent) {
        this.service = service;
        this.queue = queue;
        this.intent = intent;
    }

    @Override
    public void onComplete(int code) {
        // Make sure that onComplete is executed on the main thread.

        ThreadUtils.postToMain(new QueueInitRunnable(this));
    }
}
