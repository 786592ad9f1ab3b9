/*
 * Writes the outermost table, holding the version and a finished queue-state offset; a version of
 * 0 equals the default, is not stored, and reads back as 0.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes the app.queuestate.FbQueueFile root: the format version and the queue state.
 */
public abstract class MessageEncoder {
  public static int finish(FlatBufferBuilder builder, short version, int state) {
    builder.startTable(2);
    builder.addOffset(1, state, 0);
    builder.addShort(0, version, 0);
    return builder.endTable();
  }
}
