/*
 * Queues a Last.fm scrobble as a one-time WorkManager job and runs it in a Worker. enqueueScrobble
 * packs track fields and the current time in seconds into work Data, and it requires a connected
 * network. It appends the request to one unique work chain, so scrobbles run one after another in
 * the order they were queued. LastfmWorker reads the same keys back, waits five seconds and calls
 * LastFm.scrobble. Exceptions are mapped to failure or retry.
 */
package com.evdelin.medialibrary.util;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.media.TrackInfo;
import app.player.LastFm;
import app.util.ThreadUtils;

import exceptions.UnrecoverableException;

import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Scrobbles a track to Last.FM, using WorkManager (eventually) to handle transient network failures
 */
public abstract class LastfmWorkManagerUtil {
    public static void enqueueScrobble(Context context, TrackInfo currentTrack) {
        // Integer division truncates milliseconds, so 12345 ms becomes 12 seconds.
        int timestampSeconds = (int) (System.currentTimeMillis() / 1000);  // time as unix timestamp in seconds

        // These keys must match the ones read in doWork. A mismatched key would come back as null,
        // or as the default for the long fields.
        androidx.work.Data myData = new androidx.work.Data.Builder()
                .putString("title", currentTrack.getTitle())
                .putString("subtitle", currentTrack.getSubtitle())
                .putLong("tracknum", currentTrack.getDurationMs())
                .putString("albumtitle", currentTrack.getComment())
                .putString("albumartist", currentTrack.getGenre())
                .putLong("durationseconds", currentTrack.getTimestamp())
                .putLong("scrobbletime", timestampSeconds)
                .build();

        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)  // only when have network
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LastfmWorker.class)
                .setConstraints(constraints)
                .setInputData(myData)
                .build();

        // With APPEND, a request under the unique name "scrobble" is chained after any pending one
        // instead of replacing it.
        WorkManager.getInstance().enqueueUniqueWork("scrobble", ExistingWorkPolicy.APPEND, request);
    }

    public static class LastfmWorker extends Worker {
        public LastfmWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public androidx.work.ListenableWorker.Result doWork() {
            try {
                // Each attempt, including each retry, starts with a fixed five-second pause.
                ThreadUtils.sleepOnBackground(1000 * 5);

                androidx.work.Data data = getInputData();
                // Missing long values come back as the given defaults: -1 for the two track
                // numbers and 0 for the scrobble time.
                LastFm.scrobble(getApplicationContext(), data.getString("title"), data.getString("subtitle"),
                        data.getLong("tracknum", -1L), data.getString("albumtitle"), data.getString("albumartist"),
                        data.getLong("durationseconds", -1L), data.getLong("scrobbletime", 0L));
            } catch (UnrecoverableException ex) {
                // An UnrecoverableException ends the job for good, without retry.
                return androidx.work.ListenableWorker.Result.failure();
            } catch (Exception ex) {
                // getRunAttemptCount starts at 0, so failed runs 0 to 5 are retried. If the
                // seventh run (count 6) also throws, it returns failure.
                int retryCount = getRunAttemptCount();
                return retryCount > 5 ? androidx.work.ListenableWorker.Result.failure() : androidx.work.ListenableWorker.Result.retry();
            }

            return androidx.work.ListenableWorker.Result.success();
        }
    }
}
