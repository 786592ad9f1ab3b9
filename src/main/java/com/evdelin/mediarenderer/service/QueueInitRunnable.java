/*
 * Runs on the main thread after the queue has loaded. It sets the queue's output to null, then
 * passes the listener's held intent to the service's handleIntent.
 */
package com.evdelin.mediarenderer.service;

import app.util.Logger2;

/**
 * Runs once the media queue has been initialised.
 */
class QueueInitRunnable implements Runnable {
    final MediaQueueLoadListener listener;

    QueueInitRunnable(MediaQueueLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (MusicService.DEBUG) { Logger2.debug(MusicService.TAG, "   media queue initialised"); }

        listener.queue.setOutput(null);

        listener.service.handleIntent(listener.intent);
    }

}
