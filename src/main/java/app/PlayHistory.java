/*
 * Keeps one process-wide record, in a static RecentItems built with 100, of the getFilter() value
 * of each track passed to record. snapshot returns that store's own snapshot.
 */
package app;

import app.ads.RecentItems;
import app.media.TrackInfo;

import java.util.List;

/**
 * The media ids of the tracks that started playing on this device, newest last, kept for this run
 * of the app.
 */
public class PlayHistory {
    private static final RecentItems played = new RecentItems(100);

    public static void record(TrackInfo track) {
        played.push(track.getFilter());
    }

    public static List snapshot() {
        return played.snapshot();
    }
}
