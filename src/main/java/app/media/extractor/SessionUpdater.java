/*
 * Defines the input the seekers read: a known length and two cursors, the read position and the
 * peek position ahead of it. Peeks and advancePeekPosition move only the peek cursor, and
 * resetPeekPosition returns it to the read position. The OrEnd variants take allowEndOfInput and
 * report through a boolean result. Every I/O method may throw IOException or InterruptedException.
 */
package app.media.extractor;

import java.io.IOException;

/**
 * Input read by the seekers: reads and skips move the position; peeks read ahead of it without
 * moving it, from the peek position.
 */
public interface SessionUpdater {

  long getLength();

  long getPosition();

  long getPeekPosition();

  int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

  void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

  boolean readFullyOrEnd(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  int skip(int length) throws IOException, InterruptedException;

  void skipFully(int length) throws IOException, InterruptedException;

  void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

  boolean peekFullyOrEnd(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  boolean ensurePeekBuffered(int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  void advancePeekPosition(int length) throws IOException, InterruptedException;

  void resetPeekPosition();

  /**
   * Takes the position and the Throwable that caused the retry together.
   */
  void setRetryPosition(long position, Throwable e);
}
