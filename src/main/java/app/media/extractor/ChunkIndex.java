/*
 * Maps playback times to chunk byte offsets from four parallel arrays, one entry per chunk, and
 * also exposes each chunk's size and duration. The total duration is the last chunk's start time
 * plus its duration, and seek lookups binary-search the start times.
 */
package app.media.extractor;

import java.util.Arrays;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.SeekMap.SeekPoints;
import com.google.android.exoplayer2.util.Util;

/**
 * Defines a mapping between times and byte offsets, and provides the
 * sizes of individual chunks.
 */
public final class ChunkIndex implements SeekMap {

  public final int length;
  public final int[] sizes;
  public final long[] offsets;
  public final long[] durationsUs;
  public final long[] timesUs;

  private final long durationUs;

  public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
    this.sizes = sizes;
    this.offsets = offsets;
    this.durationsUs = durationsUs;
    this.timesUs = timesUs;
    this.length = sizes.length;
    if (length > 0) {
      // Example: a last chunk starting at 9000000 with duration 1000000 gives 10000000.
      durationUs = durationsUs[length - 1] + timesUs[length - 1];
    } else {
      durationUs = 0;
    }
  }

  public int indexForTimeUs(long timeUs) {
    // Returns the last chunk starting at or before timeUs, or 0 when timeUs precedes every chunk.
    return Util.binarySearchFloor(timesUs, timeUs, true, true);
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUsOffset) {
    int targetIndex = indexForTimeUs(timeUsOffset);
    SeekPoint targetPoint = new SeekPoint(timesUs[targetIndex], offsets[targetIndex]);
    // Example: starts 0, 1000000 and 2000000 with a request at 1500000 give chunk 1, so points at
    // 1000000 and 2000000 bracket the time; an exact hit or the last chunk yields one point.
    if (targetPoint.timeUs >= timeUsOffset || targetIndex == length - 1) {
      return new SeekPoints(targetPoint);
    }
    SeekPoint nextPoint = new SeekPoint(timesUs[targetIndex + 1], offsets[targetIndex + 1]);
    return new SeekPoints(targetPoint, nextPoint);
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  @Override
  public String toString() {
    return "ChunkIndex(length=" + length + ", sizes=" + Arrays.toString(sizes) + ", offsets="
        + Arrays.toString(offsets) + ", timeUs=" + Arrays.toString(timesUs) + ", durationsUs="
        + Arrays.toString(durationsUs) + ")";
  }

}
