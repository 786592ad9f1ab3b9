/*
 * Edits an ExoPlayer ConcatenatingMediaSource playlist and copies three player values into a
 * Range. buildRange must run off the main thread: it has the reads done on the main thread, waits,
 * and returns the Range only if that task marked it valid, else null.
 */
package app.upnp7;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import app.util.ThreadUtils;

public abstract class RangeLoader {

    /**
     * Written by the main-thread task and read by the waiting caller, so each accessor is
     * synchronized.
     */
    public static class Range {
        private int minimum;
        private int maximum;
        private int current;

        /**
         * Stays false unless the posted task reaches its end.
         */
        private boolean valid = false;

        public synchronized int getCurrent() {
            return this.current;
        }

        public synchronized int getMinimum() {
            return this.minimum;
        }

        public synchronized void setMaximum(final int maximum) {
            this.maximum = maximum;
        }

        public synchronized void setCurrent(final int current) {
            this.current = current;
        }

        public synchronized void setValid(final boolean valid) {
            this.valid = valid;
        }

        public synchronized void setMinimum(final int minimum) {
            this.minimum = minimum;
        }
    }

    /**
     * Appends item after the playlist's existing entries.
     */
    public static void encodeItem(ConcatenatingMediaSource playback, MediaSource item) {
        playback.addMediaSource(item);
    }

    /**
     * Removes the entry at index; later entries shift down by one.
     */
    public static void writeIndex(ConcatenatingMediaSource playback, int index) {
        playback.removeMediaSource(index);
    }

    public static Range buildRange(SimpleExoPlayer source){
        if(source == null){
            return null;
        }

        ThreadUtils.assertNotMainThread();

        final Range range = new Range();

        // Values are read on the main thread; the range stays invalid if that did not complete.
        ThreadUtils.runOnMainAndWait(10, new ThreadUtils.BlockingTask() {
            @Override
            public void doWork() {
                range.setMinimum(source.getPlaybackState());
                range.setMaximum(source.getNextWindowIndex());
                range.setCurrent(source.getCurrentWindowIndex());

                // Set last, so true means all three values above were stored.
                range.setValid(true);
            }
        });

        if(!range.valid){
            return null;
        }

        return range;
    }
}
