/*
 * Holds a static method that accepts a BinarySeeker.SeekLoader and performs no action.
 */
package app.media.extractor;

public abstract class SeekUtil {

  public static void releaseLoader(BinarySeeker.SeekLoader loader) {
  }

}
