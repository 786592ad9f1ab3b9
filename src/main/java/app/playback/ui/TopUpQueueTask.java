/*
 * Background task that tries to grow the playback queue by a requested number of songs. It posts a
 * warning feedback message while it runs and sends a cancel for the same tag when it ends. Each
 * pass of the loop asks PlaybackManager to restore playback into an empty queue and waits up to
 * five seconds for a queue callback. The loop ends on a stop request, on cancellation, on reaching
 * the target count, on running out of attempts or on finding the queue not empty.
 */
package app.playback.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.AsyncTask;

import app.mediaqueue.PlaybackManager;

import feedback.FeedbackBroadcastReceiver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TopUpQueueTask extends AsyncTask<Integer, Void, Void> {
    public static final String TAG =
            TopUpQueueTask.class.getSimpleName() + "TOPUP_QUEUE";

    private Context context;
    /**
     * This flag is static, so requestStop reaches whichever instance is running. It is cleared at
     * the start of each run, so a request made before a run starts has no effect.
     */
    private static boolean stopRequested = false;

    public TopUpQueueTask(Context context) {
        super();
        this.context = context;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        Integer fillToInt = params[0];
        stopRequested = false;
        FeedbackBroadcastReceiver.sendWarning(context, TAG, context.getString(R.string.toppingUpQueue));
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        // The target is relative to the current count. For example, 20 songs and params[0] of 5
        // give a target of 25, with at most 15 attempts allowed below.
        int targetIndex = playbackManager.getSongCount() + fillToInt;
        int taskAttempts = 0;
        while (!stopRequested && !isCancelled() && (playbackManager.getSongCount() < targetIndex)) {
            ++taskAttempts;
            // Allow a few more attempts than the number of items requested
            if (taskAttempts <= fillToInt + 10) {
                if (playbackManager.isEmpty()) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    PlaybackManager.getInstance().restorePlayback(context, PlaybackManager.PlayStartMode.NONE, new PlaybackManager.QueueListener() {
                        @Override
                        public void onQueued(List queued, List failed) {
                            latch.countDown();
                        }

                        @Override
                        public void onQueueFull() {
                            FeedbackBroadcastReceiver.sendDefault(context, TAG, "Queue Full");
                            // cancel(false) does not interrupt this thread. It makes isCancelled
                            // true, so the loop stops at its next check, and releasing the latch
                            // ends the wait at once.
                            TopUpQueueTask.this.cancel(false);
                            latch.countDown();
                        }

                        @Override
                        public void onSaved() {

                        }

                        @Override
                        public void onComplete() {
                            FeedbackBroadcastReceiver.sendDefault(context, TAG, "Error topping up queue");
                            TopUpQueueTask.this.cancel(false);
                            latch.countDown();
                        }

                        @Override
                        public void onError(String errorMsg) {
                            FeedbackBroadcastReceiver.sendDefault(context, TAG, errorMsg);
                            TopUpQueueTask.this.cancel(false);
                            latch.countDown();
                        }
                    });
                    try {
                        // On timeout or interrupt the loop re-checks its conditions and, if
                        // attempts remain, restores again.
                        latch.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        FeedbackBroadcastReceiver.sendCancel(context, TAG);
        return null;
    }
}
