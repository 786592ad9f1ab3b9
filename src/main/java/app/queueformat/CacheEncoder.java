/*
 * Builds the cache table in one call. entryIds must be a finished FbIdList offset created
 * beforehand.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbCache.
 */
public abstract class CacheEncoder {
  public static int encode(FlatBufferBuilder builder, int entryIds, int offset, boolean shuffled, int maxSize) {
    builder.startTable(4);
    // Ints and the offset come before the boolean to save padding, and values equal to their
    // default of 0 or false are not stored.
    builder.addInt(3, maxSize, 0);
    builder.addInt(1, offset, 0);
    builder.addOffset(0, entryIds, 0);
    builder.addBoolean(2, shuffled, false);
    return builder.endTable();
  }
}
