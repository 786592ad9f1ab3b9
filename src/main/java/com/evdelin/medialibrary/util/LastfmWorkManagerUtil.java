package com.evdelin.medialibrary.util;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.media.TrackInfo;
import app.player.LastFm;
import app.util.ThreadUtils;

import exceptions.UnrecoverableException;

import h1.c_2;
import h1.i_2;
import h1.j_2;
import h1.r_2;

/**
 * Scrobbles a track to Last.FM, using WorkManager (eventually) to handle transient network failures
 */
public abstract class LastfmWorkManagerUtil {
    public static void enqueueScrobble(Context context, TrackInfo currentTrack) {
        // Divides before casting; casting the milliseconds to int first would overflow.
        int timestampSeconds = (int) (System.currentTimeMillis() / 1000);  // time as unix timestamp in seconds

        androidx.work.b_2 myData = new androidx.work.b_2.a_2()
                .f("title", currentTrack.getTitle())
                .f("subtitle", currentTrack.getSubtitle())
                .e("tracknum", currentTrack.getDurationMs())
                .f("albumtitle", currentTrack.getComment())
                .f("albumartist", currentTrack.getGenre())
                .e("durationseconds", currentTrack.getTimestamp())
                .e("scrobbletime", timestampSeconds)
                .a();

        h1.b_2 constraints = new h1.b_2.a_2()
                .b(i_2.CONNECTED)  // only when have network
                .a();

        j_2 request = new j_2.a_2(LastfmWorker.class)
                .i(constraints)
                .k(myData)
                .b();

        // Queued under the unique name "scrobble" with APPEND, so a new request waits behind any
        // pending ones.
        r_2.f().d("scrobble", c_2.APPEND, request);
    }

    public static class LastfmWorker extends Worker {
        public LastfmWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public androidx.work.c_2.a_2 doWork() {
            try {
                // Each attempt, retries included, first pauses 5000 ms.
                ThreadUtils.sleepOnBackground(1000 * 5);

                androidx.work.b_2 data = getInputData();
                // Missing numeric values arrive as -1, and a missing scrobble time arrives as 0.
                LastFm.scrobble(getApplicationContext(), data.j("title"), data.j("subtitle"),
                        data.i("tracknum", -1L), data.j("albumtitle"), data.j("albumartist"),
                        data.i("durationseconds", -1L), data.i("scrobbletime", 0L));
            } catch (UnrecoverableException ex) {
                // Gives the same result as exhausted retries, so an unrecoverable error is never
                // retried.
                return androidx.work.c_2.a_2.a();
            } catch (Exception ex) {
                // Any other failure is retried until the run attempt count exceeds 5. After that
                // it gives up, as an unrecoverable error does.
                int retryCount = getRunAttemptCount();
                return retryCount > 5 ? androidx.work.c_2.a_2.a() : androidx.work.c_2.a_2.b();
            }

            return androidx.work.c_2.a_2.c();
        }
    }
}
