/*
 * Writes a context's own table in one call. Every offset argument must already be finished, and 0
 * leaves that field out.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbContextState, slots in argument order.
 */
public abstract class ContainerRecordEncoder {
  public static int writeContainer(FlatBufferBuilder builder, int entryId, int queryTypeName, int startIndex,
      int previousTotal, int stashedTotal, int pageSize, boolean enabled, int itemIds, long currentItemId,
      int index, int offset, boolean shuffled, int cache, int shuffleConfig) {
    builder.startTable(14);
    // Fields go in size order, long first, then 4-byte ints and offsets, then booleans, which
    // keeps padding small; the slot numbers fix the layout whatever the order.
    builder.addLong(8, currentItemId, 0L);
    // Zero values, false and 0 offsets equal their defaults and are not stored, so readers get
    // them back as defaults.
    builder.addOffset(13, shuffleConfig, 0);
    builder.addOffset(12, cache, 0);
    builder.addInt(10, offset, 0);
    builder.addInt(9, index, 0);
    builder.addOffset(7, itemIds, 0);
    builder.addInt(5, pageSize, 0);
    builder.addInt(4, stashedTotal, 0);
    builder.addInt(3, previousTotal, 0);
    builder.addInt(2, startIndex, 0);
    builder.addOffset(1, queryTypeName, 0);
    builder.addOffset(0, entryId, 0);
    builder.addBoolean(11, shuffled, false);
    builder.addBoolean(6, enabled, false);
    return builder.endTable();
  }
}
