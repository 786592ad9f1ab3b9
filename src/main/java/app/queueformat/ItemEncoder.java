/*
 * Writes the common fields of a queue entry; name is the offset of a string created beforehand.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbCommonState.
 */
public abstract class ItemEncoder {
  public static int encode(FlatBufferBuilder builder, long id, long duration, int name, long parentId) {
    builder.startTable(4);
    // Longs first, then the offset; zero longs are not stored and read back as 0.
    builder.addLong(3, parentId, 0L);
    builder.addLong(1, duration, 0L);
    builder.addLong(0, id, 0L);
    builder.addOffset(2, name, 0);
    return builder.endTable();
  }
}
