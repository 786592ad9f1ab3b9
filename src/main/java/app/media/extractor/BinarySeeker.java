/*
 * Drives a time-based bisection seek over a byte stream. The constructor builds a BinarySeekMap
 * holding the data range and its time bounds, and startSeek creates a SeekState from that map.
 * Each performSeek call asks the SeekLoader to read at the state's target position, then narrows
 * the lower or upper bound by the SeekResult type. This repeats until the span is within
 * minSeekRange or a result ends the search. The state, the loader and the input position carry
 * over between calls, so startSeek must come first, and performSeek may need calling again after
 * it hands back a new read position.
 */
package app.media.extractor;

import java.io.IOException;
import java.nio.ByteBuffer;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.SeekMap.SeekPoints;
import com.google.android.exoplayer2.util.Util;

public abstract class BinarySeeker {

  /**
   * Largest forward distance, 256 KiB, that skipToPosition covers by reading through the input;
   * anything farther, or behind the input, is handed back to the caller as a new read position.
   */
  private static final int SKIP_BYTES = 262144;

  /**
   * Stopping threshold for the gap between the state's upper and lower time values; once the gap
   * is at or below it, the search ends at the lower value.
   */
  private final int minSeekRange;
  protected final BinarySeekMap seekMap;
  protected final SeekLoader loader;
  /**
   * Null while no seek is in progress; set by startSeek and cleared by resetSeek, which is what
   * isSeeking reports.
   */
  protected SeekState seekState;

  protected BinarySeeker(
      TimeToPosition timeToPosition,
      SeekLoader loader,
      long durationUs,
      long firstFramePosition,
      long inputLength,
      long floorSampleTimestampNoPadding,
      long ceilingSampleTimestampNoPadding,
      long approxBytesPerFrame,
      int minimumSearchRange) {
    this.loader = loader;
    this.minSeekRange = minimumSearchRange;
    // The first-frame position and input length become the map's data start and end, and the floor
    // and ceiling timestamps become its start and end times; every new SeekState starts from these
    // bounds.
    this.seekMap = new BinarySeekMap(timeToPosition,
        durationUs,
        firstFramePosition,
        inputLength,
        floorSampleTimestampNoPadding,
        ceilingSampleTimestampNoPadding,
        approxBytesPerFrame);
  }

  protected SeekState createSeekState(long timeUs) {
    // Each new state starts from the full range in the map, with its target position taken from
    // the time mapper, so a restarted seek never reuses bounds narrowed by an earlier one.
    return new SeekState(timeUs,
        seekMap.mapTime(timeUs),
        seekMap.dataStart,
        seekMap.dataEnd,
        seekMap.startTimeUs,
        seekMap.endTimeUs,
        seekMap.approxBitrate);
  }

  public final SeekMap getSeekMap() {
    return seekMap;
  }

  /**
   * Performs the seek.
   *
   * <p>If this seeker is not {@link #isSeeking() seeking} then the behaviour is undefined.
   *
   * @param input The {@link SessionUpdater} to read from.
   * @param nextPositionHolder Receives the next position to read from.
   *
   * @return 0 if the input is already at the resulting position, or 1 if the position was
   *     stored in {@code nextPositionHolder}.
   */
  public int performSeek(SessionUpdater input, PositionHolder nextPositionHolder,
      SeekBuffer seekBuffer)
      throws IOException, InterruptedException {
    // Each pass reads one probe and tightens one bound; the loop exits only by returning, or by an
    // exception from the loader, the input or an unknown result type.
    while (true) {
      SeekLoader loader = (SeekLoader) Assertions.checkNotNull(this.loader);
      // checkNotNull throws when startSeek was never called or a previous search already ended and
      // cleared the state.
      final SeekState seekState = (SeekState) Assertions.checkNotNull(this.seekState);

      long floorPosition = seekState.getLowerTimeUs();
      long ceilingPosition = seekState.getUpperTimeUs();
      long nextSearchPosition = seekState.getEstimate();

      // Example: with minSeekRange 1000, lower 50000 and upper 50800, the gap of 800 ends the
      // search at 50000.
      if (ceilingPosition - floorPosition <= minSeekRange) {
        // We found our target range -- stop here
        resetSeek(false, floorPosition);
        // The state is cleared before returning, so another performSeek without a new startSeek
        // fails the null check above.
        return handleSeekPosition(input, floorPosition, nextPositionHolder);
      }
      // When the estimate lies behind the input or beyond SKIP_BYTES ahead, the caller is sent
      // there and the state is kept; a later call made with the input at that position skips zero
      // bytes and continues the search.
      if (!skipToPosition(input, nextSearchPosition)) {
        return handleSeekPosition(input, nextSearchPosition, nextPositionHolder);
      }
      // Discards any earlier peeking so the loader's reads start at the current input position.
      input.resetPeekPosition();

      final long targetPosition = seekState.getTargetPosition();
      // The probe always uses the target position fixed when the state was created; the moving
      // estimate only decides where the input is skipped to.
      final SeekResult result = loader.readAt(input, targetPosition, seekBuffer);
      switch (result.type) {
        case SeekResult.RESULT_FORCE:
          // The result's seekPosition becomes the new search start and its byteOffset the new
          // lower time value, and the estimate is recomputed from the narrowed range.
          seekState.updateLower(result.seekPosition, result.byteOffset);
          break;
        case SeekResult.RESULT_CONTINUE:
          // The result's seekPosition becomes the new search end and its byteOffset the new upper
          // time value.
          seekState.updateUpper(result.seekPosition, result.byteOffset);
          break;
        case SeekResult.RESULT_NOT_FOUND:
          // The loader could not place the target, so the search ends at the current estimate.
          resetSeek(false, nextSearchPosition);
          return handleSeekPosition(input, nextSearchPosition, nextPositionHolder);
        case SeekResult.RESULT_FOUND:
          // Only this outcome passes stop as true; the input is then moved to the byte offset when
          // it is within reach, letting the call return 0.
          resetSeek(true, result.byteOffset);
          skipToPosition(input, result.byteOffset);
          return handleSeekPosition(input, result.byteOffset, nextPositionHolder);
        default:
          throw new IllegalStateException("Invalid case");
      }
    }
  }

  public final boolean isSeeking() {
    return seekState != null;
  }

  /**
   * Shared by every way a search ends: clears the state, cancels loader work, then reports the end
   * position to onSeekFinished.
   */
  protected final void resetSeek(boolean stop, long positionUs) {
    seekState = null;
    loader.cancel();
    onSeekFinished(stop, positionUs);
  }

  /**
   * Hook for subclasses, called after the state is cleared and the loader cancelled; this base
   * version does nothing.
   */
  protected void onSeekFinished(boolean stop, long positionUs) {

  }

  /**
   * Every exit of performSeek goes through here, so the return value is always judged against the
   * input's current position.
   */
  protected final int handleSeekPosition(
      SessionUpdater input, long position, PositionHolder nextPosition) {
    if (position == input.getPosition()) {
      return 0;
    } else {
      nextPosition.position = position;
      return 1;
    }
  }

  /** Sets the currently required timestamp for seeking. */
  public final void startSeek(long timeUs) {
    // Calling again with the same target keeps the bounds narrowed so far; a different target
    // discards them and restarts from the full range.
    if (seekState == null || seekState.getTargetTimeUs() != timeUs) {
      this.seekState = createSeekState(timeUs);
    }
  }

  /**
   * If possible, skips the {@link SessionUpdater} to the given {@code position}
   * (in bytes) and returns true. Otherwise returns false.
   *
   * @param input The {@link SessionUpdater} to skip.
   * @param position The position to skip to.
   * @return Whether the skip succeeded.
   * @throws IOException If an error occurred skipping the data.
   * @throws InterruptedException If the thread is interrupted.
   */
  protected final boolean skipToPosition(SessionUpdater input, long position)
      throws IOException, InterruptedException {
    // Example: input at 1000 and target 200000 gives 199000, which is skipped; a target of 500
    // gives -500, and a target 300000 bytes ahead exceeds SKIP_BYTES, so both return false without
    // moving the input.
    long inputPosition = position - input.getPosition();
    if (inputPosition >= 0 && inputPosition <= (long) SKIP_BYTES) {
      // The range check keeps the distance within int range before the cast.
      input.skipFully((int) inputPosition);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads one probe for performSeek and reports where the target lies relative to it; resetSeek
   * calls cancel whenever a search ends.
   */
  public interface SeekLoader {

    SeekResult readAt(SessionUpdater src, long position, SeekBuffer tmpBuf)
        throws IOException, InterruptedException;
    void cancel();
  }

  /**
   * Holds state for an active seek operation.
   */
  protected static class SeekState {

    /**
     * Compared by startSeek to decide whether the existing state can be reused.
     */
    private final long targetTimeUs;
    private final long targetPosition;
    /**
     * Subtracted as a fixed offset in every interpolation.
     */
    private final long bitrate;

    /**
     * Current time bounds; performSeek stops once upperTimeUs minus lowerTimeUs is at most
     * minSeekRange.
     */
    private long
        lowerTimeUs;
    private long
        upperTimeUs;
    /**
     * Byte range that forms the interpolation's denominator; moved by updateLower and updateUpper.
     */
    private long
        searchStart;
    private long
        searchEnd;
    /**
     * Recomputed after every bound change; performSeek skips the input to this value.
     */
    private long
        estimate;

    /**
     * Creates the state for a seek operation.
     */
    protected SeekState(
        long targetTimeUs,
        long targetPosition,
        long searchStart,
        long searchEnd,
        long lowerTimeUs,
        long upperTimeUs,
        long bitrate) {
      this.targetTimeUs = targetTimeUs;
      this.targetPosition = targetPosition;
      this.searchStart = searchStart;
      this.searchEnd = searchEnd;
      this.lowerTimeUs = lowerTimeUs;
      this.upperTimeUs = upperTimeUs;
      this.bitrate = bitrate;
      // The first estimate is derived here, so performSeek has a value to use before any probe is
      // read.
      this.estimate = interpolate(targetPosition, searchStart, searchEnd, lowerTimeUs,
          upperTimeUs, bitrate);
    }

    /**
     * Scales the target's offset within the byte range onto the time range, then pulls the value
     * back by the bitrate term and by one twentieth of the scaled offset, clamping to lowerTimeUs
     * through upperTimeUs minus 1.
     */
    protected static long interpolate(
        long targetPosition,
        long lowerBoundPosition,
        long upperBoundPosition,
        long lowerTimeUs,
        long upperTimeUs,
        long bitrate) {
      // A time span or byte range of one or less leaves nothing to divide, so the lower time is
      // returned; this also keeps byteRange from being zero below.
      if (lowerTimeUs + 1 >= upperTimeUs || lowerBoundPosition + 1 >= upperBoundPosition) {
        return lowerTimeUs;
      }

      final long searchLength = upperTimeUs - lowerTimeUs;
      final long byteRange = upperBoundPosition - lowerBoundPosition;
      final long basePosition = targetPosition - lowerBoundPosition;

      // Example: target 5000 in bytes 0 to 10000 with times 0 to 1000000 gives a ratio of 100, so
      // the raw estimate is 500000.
      final long rawByteEstimate = (long) (basePosition * ((float) searchLength / byteRange));
      // Continuing with bitrate 100: 500000 + 0 - 100 - 25000 = 474900, already inside the clamp
      // range.
      final long estimate = rawByteEstimate + lowerTimeUs - bitrate
          - rawByteEstimate / 20;
      return Util.constrainValue(estimate, lowerTimeUs, upperTimeUs - 1);
    }

    /** Returns the current estimate of the offset for the target time. */
    private long getEstimate() {
      return estimate;
    }

    /** Returns the target time for this state. */
    private long getTargetTimeUs() {
      return targetTimeUs;
    }

    /** Returns the mapped position of the target time. */
    private long getTargetPosition() {
      return targetPosition;
    }

    /** Returns the timestamp at the current lower bound of the search. */
    private long getLowerTimeUs() {
      return lowerTimeUs;
    }

    /** Returns the timestamp at the current upper bound of the search. */
    private long getUpperTimeUs() {
      return upperTimeUs;
    }

    /**
     * Both update methods call this, so the estimate always reflects the current bounds.
     */
    private void updateEstimate() {
      estimate = interpolate(targetPosition, searchStart, searchEnd, lowerTimeUs,
          upperTimeUs, bitrate);
    }

    /** Updates the upper bound of the search range. */
    private void updateUpper(long nextSearchEnd, long nextUpperTimeUs) {
      searchEnd = nextSearchEnd;
      upperTimeUs = nextUpperTimeUs;
      updateEstimate();
    }

    /** Updates the lower bound of the search range. */
    private void updateLower(long nextSearchStart, long nextLowerTimeUs) {
      searchStart = nextSearchStart;
      lowerTimeUs = nextLowerTimeUs;
      updateEstimate();
    }

  }

  /**
   * Tells performSeek how to proceed after a probe; the constructor is private, so instances come
   * only from the constant and the factory methods.
   */
  public static final class SeekResult {

    public static final SeekResult NOT_FOUND = new SeekResult(
        -3, -9223372036854775807L, -1L);
    /**
     * These constants are private but still readable by the switch in the enclosing BinarySeeker.
     */
    private static final int RESULT_CONTINUE = -1;
    private static final int RESULT_FOUND = 0;
    private static final int RESULT_FORCE = -2;
    private static final int RESULT_NOT_FOUND = -3;

    private final int type;
    private final long seekPosition;
    private final long byteOffset;

    private SeekResult(int type, long seekPosition, long byteOffset) {
      this.type = type;
      this.seekPosition = seekPosition;
      this.byteOffset = byteOffset;
    }

    /**
     * The first argument is stored as seekPosition and the second as byteOffset; performSeek uses
     * them as the new search end and upper time.
     */
    public static SeekResult continueAt(long targetTimeUs, long skipBytes) {
      return new SeekResult(RESULT_CONTINUE, targetTimeUs, skipBytes);
    }

    /**
     * Only byteOffset is used: the input moves there and the search ends.
     */
    public static SeekResult found(long position) {
      return new SeekResult(RESULT_FOUND, -9223372036854775807L, position);
    }

    /**
     * performSeek feeds this to updateLower, so the first argument becomes the search start and
     * the second the lower time.
     */
    public static SeekResult seekTo(long targetTimeUs, long skipBytes) {
      return new SeekResult(RESULT_FORCE, targetTimeUs, skipBytes);
    }
  }

  /**
   * Time mapper that passes the requested time through unchanged as the loader's target position.
   */
  public static final class IdentityTimeMapper implements TimeToPosition {

    @Override
    public long positionForTime(long inputPosition) {
      return inputPosition;
    }
  }

  /**
   * Holder passed through performSeek to each readAt call; position starts at 0 and is public for
   * loaders to update.
   */
  public static final class SeekBuffer {

    public final ByteBuffer buffer;
    public long position = 0;

    public SeekBuffer(ByteBuffer buffer) {
      this.buffer = buffer;
    }
  }

  public static class BinarySeekMap implements SeekMap {

    private final TimeToPosition positionMapper;
    private final long durationUs;
    private final long dataStart;
    private final long dataEnd;
    private final long startTimeUs;
    private final long endTimeUs;
    private final long approxBitrate;

    public BinarySeekMap(TimeToPosition timeMapper, long durationUs, 
        long dataStartPosition, long dataEndPosition,
        long startTimeUs, long endTimeUs, long approxBitrate) {
      this.positionMapper = timeMapper;
      this.durationUs = durationUs;
      this.dataStart = dataStartPosition;
      this.dataEnd = dataEndPosition;
      this.startTimeUs = startTimeUs;
      this.endTimeUs = endTimeUs;
      this.approxBitrate = approxBitrate;
    }

    @Override
    public boolean isSeekable() {
      return true;
    }

    /**
     * Answers with one point computed over the full range through the same interpolate a search
     * starts from, without reading input; the interpolated value is reported as the point's
     * position.
     */
    @Override
    public SeekPoints getSeekPoints(long timeUs) {
      long inputPosition = positionMapper.positionForTime(timeUs);
      long estimatedPosition =
          SeekState
          .interpolate(inputPosition,
              dataStart,
              dataEnd,
              startTimeUs,
              endTimeUs,
              approxBitrate);
      return new SeekPoints(new SeekPoint(timeUs, estimatedPosition));
    }

    @Override
    public long getDurationUs() {
      return durationUs;
    }

    /**
     * Used by createSeekState to fix each new state's target position.
     */
    public long mapTime(long targetTimeUs) {
      return positionMapper.positionForTime(targetTimeUs);
    }
  }

  public interface TimeToPosition {
    long positionForTime(long targetTime);
  }
}
