/*
 * Converts between time and byte position for a stream whose bytes map linearly to time at a fixed
 * bitrate, snapping positions to whole frames counted from the first frame. An unknown input
 * length makes the stream unseekable with an unset duration, and every seek then lands at the data
 * start.
 */
package app.media.extractor;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.SeekMap.SeekPoints;
import com.google.android.exoplayer2.util.Util;

/**
 * {@link SeekMap} implementation for streams with a constant bitrate.
 */
public class ConstantBitrateSeekMap implements SeekMap {

  private static final long LENGTH_UNBOUNDED = -1L;
  private static final long TIME_UNSET = -9223372036854775807L;

  private final long dataStart;
  private final long durationUs;
  private final long dataLength;
  private final int frameSize;
  private final int bitrate;
  private final long inputLength;

  public ConstantBitrateSeekMap(
      long inputLength,
      long firstFramePosition,
      int bitrate,
      int frameSize) {
    this.inputLength = inputLength;
    this.dataStart = firstFramePosition;
    // A frame size of -1 becomes 1, so positions are then rounded only to single bytes.
    this.frameSize = frameSize == LENGTH_UNBOUNDED ? 1 : frameSize;
    this.bitrate = bitrate;
    if (inputLength == LENGTH_UNBOUNDED) {
      dataLength = LENGTH_UNBOUNDED;
      durationUs = TIME_UNSET;
    } else {
      dataLength = inputLength - firstFramePosition;
      durationUs = computeDurationUs(inputLength, firstFramePosition, bitrate);
    }
  }

  @Override
  public boolean isSeekable() {
    return dataLength != LENGTH_UNBOUNDED;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    if (dataLength == LENGTH_UNBOUNDED) {
      return new SeekPoints(new SeekPoint(0, dataStart));
    }
    long position = positionForTimeUs(timeUs);
    long realTime = getTimeUs(position);
    SeekPoint seekPoint = new SeekPoint(realTime, position);
    // Continuing the example below, 15984 maps back to 992750 us, earlier than requested, so the
    // next frame at 16402 (1018875 us) is offered as well if it lies before the input end.
    if (realTime < timeUs && position + frameSize < inputLength) {
      long seekFrameStart = position + frameSize;
      long seekTimeUs = getTimeUs(seekFrameStart);
      return new SeekPoints(seekPoint, new SeekPoint(seekTimeUs, seekFrameStart));
    } else {
      return new SeekPoints(seekPoint);
    }
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  /**
   * Returns the position of the frame starting at or before {@code timeUs}.
   */
  private long positionForTimeUs(long timeUs) {
    // Example: bitrate 128000, frame size 418, data start 100 and timeUs 1000000 give 16000 bytes,
    // rounded down to 15884 and returned as 15984.
    long positionEstimate = (timeUs * bitrate) / (8 * 1000000L);
    positionEstimate = (positionEstimate / frameSize) * frameSize;
    return dataStart + Util.constrainValue(positionEstimate, 0, dataLength - frameSize);
  }

  /**
   * Returns the time associated with the frame at {@code position}.
   */
  public long getTimeUs(long position) {
    return computeDurationUs(position, dataStart, bitrate);
  }

  private static long computeDurationUs(long inputLength, long dataStart, int bitrate) {
    // A length at or before dataStart counts as zero bytes; a bitrate of zero makes the long
    // division throw ArithmeticException.
    return Math.max(0L, inputLength - dataStart) * 8 * 1000000L / bitrate;
  }

}
