/*
 * Wraps a DataSource with a growable peek buffer so callers can look ahead, rewind the look-ahead,
 * then read or skip the same bytes without fetching them again. buffer[0] always holds the byte at
 * position, bufferLength counts the valid bytes and bufferPosition is the peek offset. Reads and
 * skips consume buffered bytes first and go to the source only for the rest. Each consume shifts
 * the remaining bytes to the front and resets the peek offset to zero. Source end is reported as
 * -1, or as an EOFException where end is not allowed or falls mid-request.
 */
package app.media.extractor;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

/**
 * Provides buffered reading operations on the underlying data source.
 */
public final class BufferedInput implements SessionUpdater {

  /** The buffer length used for scratch space. (4KB). */
  private static final int SCRATCH_SPACE_SIZE = 4096;
  /** Free space given to {@link #buffer} when it is allocated or resized. */
  private static final int PEEK_MIN_FREE_SIZE = 65536;
  /** The maximum free space kept in {@link #buffer} after data is discarded. */
  private static final int PEEK_MAX_FREE_SIZE = 524288;
  /**
   * Matches what DataSource.read returns at end of input, and is also passed back to callers.
   */
  private static final int RESULT_END_OF_INPUT = -1;

  /** The buffer used for peek and read operations. */
  private byte[] buffer;
  /**
   * Throwaway target for bytes that skips must pull from the source.
   */
  private final byte[] scratch;

  /** The data source from which data should be read.*/
  private final DataSource dataSource;
  /** The length of the data used. */
  private final long streamLength;

  /**
   * Peek offset within buffer; the peek position is position plus this.
   */
  private int bufferPosition;
  /**
   * Count of valid bytes at the front of buffer, including those already peeked over.
   */
  private int bufferLength;
  /**
   * Stream position of buffer[0]; it moves only when bytes are read or skipped, never when
   * peeking.
   */
  private long position;


  public BufferedInput(DataSource dataSource, long position, long streamLength) {
    this.dataSource = dataSource;
    this.position = position;
    this.streamLength = streamLength;
    this.buffer = new byte[PEEK_MIN_FREE_SIZE];
    this.scratch = new byte[SCRATCH_SPACE_SIZE];
  }

  @Override
  public long getLength() {
    return streamLength;
  }

  @Override
  public boolean peekFullyOrEnd(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException {
    if (!ensurePeekBuffered(length, allowEndOfInput)) {
      return false;
    }
    // ensurePeekBuffered has already advanced bufferPosition past the requested bytes, so they are
    // the length bytes just behind it.
    System.arraycopy(buffer, bufferPosition - length, target, offset, length);
    return true;
  }

  @Override
  public boolean readFullyOrEnd(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException {
    int bytesRead = readFromBuffer(target, offset, length);

    // A source end after some bytes arrived throws EOFException, so false is returned only when
    // nothing was read and end is allowed.
    while (bytesRead < length && bytesRead != RESULT_END_OF_INPUT) {
      bytesRead = readFromSource(target, offset, length, bytesRead, allowEndOfInput);
    }

    updatePosition(bytesRead);
    return bytesRead != RESULT_END_OF_INPUT;
  }

  @Override
  public long getPeekPosition() {
    return position + bufferPosition;
  }

  @Override
  public void advancePeekPosition(int length) throws IOException, InterruptedException {
    ensurePeekBuffered(length, false);
  }

  @Override
  public void setRetryPosition(long position, Throwable e) {
    Assertions.checkArgument(position >= 0);
    this.position = position;
    // The method never returns normally; a null e ends in a NullPointerException from the throw.
    throw sneakyThrow(e);
  }

  @Override
  public void resetPeekPosition() {
    // Buffered bytes stay, so peeking again returns the same data without touching the source.
    bufferPosition = 0;
  }

  @Override
  public long getPosition() {
    return position;
  }

  @Override
  public int skip(int length) throws IOException, InterruptedException {
    int skipped = skipBuffered(length);
    // The source is read only when nothing is buffered, once and at most 4096 bytes, so a skip can
    // cover less than requested or return -1 at end.
    if (skipped == 0) {
      // We need to read the data in to our scratch space to discard it.
      skipped = readFromSource(scratch, 0, Math.min(length, scratch.length), 0, true);
    }
    updatePosition(skipped);
    return skipped;
  }

  // ---- Private behaviour --------------- //

  private void updatePosition(int bytesRead) {
    if (bytesRead != RESULT_END_OF_INPUT) {
      position += bytesRead;
    }
  }

  private void ensureCapacity(int capacity) {
    int requiredLength = bufferPosition + capacity;
    if (requiredLength > buffer.length) {
      // Example: a 65536-byte buffer with bufferPosition 60000 needing 10000 gives 70000; doubling
      // to 131072 is raised to the floor of 135536.
      int newCapacity = Util.constrainValue(buffer.length * 2,
          requiredLength + PEEK_MIN_FREE_SIZE,
          requiredLength + PEEK_MAX_FREE_SIZE);
      buffer = Arrays.copyOf(buffer, newCapacity);
    }
  }

  private int readFromSource(byte[] target, int offset, int length, int bytesRead,
      boolean allowEndOfInput) throws IOException, InterruptedException {
    // Thread.interrupted also clears the flag, so the interrupt surfaces once, as this exception.
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
    // Writes after the bytesRead already held and returns the running total.
    int lastRead = dataSource.read(target, offset + bytesRead, length - bytesRead);
    if (lastRead == RESULT_END_OF_INPUT) {
      if (bytesRead == 0 && allowEndOfInput) {
        return RESULT_END_OF_INPUT;
      }
      throw new EOFException();
    }
    return bytesRead + lastRead;
  }

  private int readFromBuffer(byte[] target, int offset, int length) {
    if (bufferLength == 0) {
      return 0;
    }
    int peekBytes = Math.min(bufferLength, length);
    // Copies from index 0 rather than bufferPosition, because buffer[0] is the next unread byte
    // however far peeking went.
    System.arraycopy(buffer, 0, target, offset, peekBytes);
    discardBuffer(peekBytes);
    return peekBytes;
  }

  private int skipBuffered(int skipLength) {
    int bytesSkipped = Math.min(bufferLength, skipLength);
    discardBuffer(bytesSkipped);
    return bytesSkipped;
  }

  private void discardBuffer(int bytesToDiscard) {
    bufferLength -= bytesToDiscard;
    bufferPosition = 0;
    byte[] newPeekBuffer = buffer;
    // Example: a 700000-byte buffer keeping 100000 bytes has more than 524288 free, so it is
    // replaced by a 165536-byte array.
    if (bufferLength < buffer.length - PEEK_MAX_FREE_SIZE) {
      newPeekBuffer = new byte[bufferLength + PEEK_MIN_FREE_SIZE];
    }
    System.arraycopy(buffer, bytesToDiscard, newPeekBuffer, 0, bufferLength);
    buffer = newPeekBuffer;
  }

  // Rethrows the given throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Type erasure makes this cast unchecked, so a checked exception passes through callers that
    // do not declare it.
    throw (T) thrown;
  }

  public boolean skipFullyOrEnd(int length, boolean allowEndOfInput)
      throws IOException, InterruptedException {
    int bytesSkipped = skipBuffered(length);

    while (bytesSkipped < length && bytesSkipped != RESULT_END_OF_INPUT) {
      // With offset minus bytesSkipped, readFromSource writes at scratch[0] each round, at most
      // 4096 bytes; skipping 10000 reads 4096, 4096, then 1808.
      int scratchReadSize = Math.min(length, scratch.length + bytesSkipped);
      bytesSkipped = readFromSource(
          scratch, -bytesSkipped, scratchReadSize, bytesSkipped, allowEndOfInput);
    }

    updatePosition(bytesSkipped);
    return bytesSkipped != RESULT_END_OF_INPUT;
  }

  @Override
  public boolean ensurePeekBuffered(int length, boolean allowEndOfInput)
      throws IOException, InterruptedException {
    ensureCapacity(length);
    // Bytes already buffered beyond the peek offset count toward the request.
    int bytesPeeked = bufferLength - bufferPosition;
    while (bytesPeeked < length) {
      bytesPeeked = readFromSource(
          buffer, bufferPosition, length, bytesPeeked, allowEndOfInput);
      // -1 is possible only when nothing new arrived in this call and end is allowed.
      if (bytesPeeked == RESULT_END_OF_INPUT) {
        return false;
      }
      bufferLength = bufferPosition + bytesPeeked;
    }
    bufferPosition += length;
    return true;
  }

  @Override
  public int read(byte[] destBuffer, int offset, int readLength)
      throws IOException, InterruptedException {
    int bytesRead = readFromBuffer(destBuffer, offset, readLength);
    if (bytesRead == 0) {
      bytesRead = readFromSource(destBuffer, offset, readLength, 0, true);
    }

    updatePosition(bytesRead);
    return bytesRead;
  }

  @Override
  public void readFully(byte[] destBuffer, int offset, int readLength)
      throws IOException, InterruptedException {
    // The fully variants pass false, so reaching the end throws EOFException instead of being
    // reported.
    readFullyOrEnd(destBuffer, offset, readLength, false);
  }

  @Override
  public void peekFully(byte[] target, int offset, int length)
      throws IOException, InterruptedException {
    peekFullyOrEnd(target, offset, length, false);
  }

  @Override
  public void skipFully(int length) throws IOException, InterruptedException {
    skipFullyOrEnd(length, false);
  }
}
