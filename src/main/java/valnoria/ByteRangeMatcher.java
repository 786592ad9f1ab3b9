/*
 * Declares one boolean method over bytes, a position and two long bounds.
 */
package valnoria;

import java.io.IOException;

public interface ByteRangeMatcher {
	boolean matchRange(byte[] bytes, int pos, long min, long max) throws IOException;
}
