/*
 * Declares a queue entry with a source URL, referer, local URI, tag, stream key, gain settings and
 * playback source. It also declares StreamInfo, which places a track inside a continuous player
 * stream. StreamInfo records where the track's bytes sit in the player stream (playerStreamOffset
 * and playerStreamSize) and in its own data (dataOffset and dataSize), plus its position window.
 * The constructor sets the player offset and position. setRanges fills in the sizes and duration,
 * and until then the range checks refuse to answer. StreamInfo's methods are synchronized on the
 * instance.
 */
package app.model;

import android.content.Context;

import app.ContentApplication;
import app.media.TrackInfo;
import audio.output.GainWriter;

import java.util.concurrent.CountDownLatch;

public interface QueueItem extends Entry {
    class StreamInfo {
        /**
         * Volatile so a latch set by one thread is seen by threads waiting on it.
         */
        public volatile CountDownLatch loadedLatch;
        public int loadAttempts;
        /**
         * A value of -1 in these fields means not yet known; setRanges fills in all but position.
         */
        public long playerStreamOffset = -1L;
        public long playerStreamSize = -1L;
        public long dataOffset = -1L;
        public long dataSize = -1L;
        public long position = -1L;
        public long duration = -1L;
        public long totalSamples;
        public StreamInfo(long offset, long pos) {
            ContentApplication.checkAssertion(offset >= 0L);
            this.playerStreamOffset = offset;
            ContentApplication.checkAssertion(pos >= 0L);
            this.position = pos;
        }

        /**
         * Half-open range: offset 1000 and size 500 cover 1000 to 1499. It fails the assertion and
         * returns false if either field is unset.
         */
        public synchronized boolean isInPlayerStream(long position) {
            if (playerStreamOffset == -1L || playerStreamSize == -1L) {
                ContentApplication.assertFail();
                return false;
            }
            return position >= playerStreamOffset && position < (playerStreamOffset + playerStreamSize);
        }

        /**
         * Half-open window [position, position + duration); unset fields give false.
         */
        public synchronized boolean containsPosition(long position) {
            if (this.position == -1L || duration == -1L) {
                ContentApplication.assertFail();
                return false;
            }
            return position >= this.position && position < (this.position + duration);
        }

        /**
         * The end is printed inclusive, as offset + size - 1, and only when the size is positive.
         */
        public synchronized String describe() {
            String info = "StreamInfo: playerStreamOffset=" + playerStreamOffset + ", playerStreamSize=" + playerStreamSize +
                    ", dataOffset=" + dataOffset + ", dataSize=" + dataSize;
            if (playerStreamSize > 0) {
                info += ", playerStreamEnd=" + (playerStreamOffset+playerStreamSize-1);
            }
            info += ", position=" + position + ", duration=" + duration;
            return info;
        }

        public synchronized void setRanges(long playerStreamSize, long dataOffset, long dataSize, long duration) {
            ContentApplication.checkAssertion(playerStreamSize >= 0);
            this.playerStreamSize = playerStreamSize;
            ContentApplication.checkAssertion(duration >= 0);
            this.duration = duration;

            ContentApplication.checkAssertion(dataOffset >= 0);
            this.dataOffset = dataOffset;
            ContentApplication.checkAssertion(dataSize >= 0);
            this.dataSize = dataSize;
        }

        /**
         * True once setRanges has stored a size and a data offset.
         */
        public synchronized boolean hasDataRange() {
            ContentApplication.checkAssertion(playerStreamOffset >= 0);
            return (playerStreamSize >= 0 && dataOffset >= 0);
        }

        /**
         * Example: with player offset 1000 and data offset 200, player position 1100 maps to data
         * position 300. A negative result is clamped to 0.
         */
        public synchronized long playerToDataOffset(long playerStreamPosition) {
            ContentApplication.checkAssertion(playerStreamOffset >= 0 && dataOffset >= 0);
            long dataPosition = playerStreamPosition - playerStreamOffset + dataOffset;
            if (dataPosition < 0) {
                dataPosition = 0;
                ContentApplication.assertFail();
            }
            return dataPosition;
        }

        /**
         * Inverse mapping: with the same offsets, data position 300 gives 1100. Results before the
         * player offset are clamped to it.
         */
        public synchronized long dataToPlayerOffset(long dataPosition) {
            ContentApplication.checkAssertion(playerStreamOffset >= 0 && dataOffset >= 0);
            long playerPosition = playerStreamOffset + (dataPosition - dataOffset);
            if (playerPosition < playerStreamOffset) {
                playerPosition = playerStreamOffset;
                ContentApplication.assertFail();
            }
            return playerPosition;
        }
    }

    void setUrl(String sourceUrl);

    String getReferer();

    void setReferer(String referer);

    void setLocalUri(String localUri);

    boolean isStreaming();

    StreamInfo getStreamInfo();

    void setDataSource(GainWriter.GainSettings appGainSettings);

    GainWriter.GainSettings getDataSource();

    TrackInfo getPlaybackSource();

    void bindContext(Context context);

    String getUrl();

    void setStreamRange(long start, long end);

    void setTag(String selectednews);

    String getTag();

    String getStreamKey();
}
