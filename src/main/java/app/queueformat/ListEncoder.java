/*
 * Assembles the queue state. The three vector helpers turn arrays of finished table offsets into
 * vectors. createRoot then takes those vectors and the two id-list offsets, so it must run last.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbQueueState and its vectors of tables.
 */
public abstract class ListEncoder {
  public static int createEntityVector(FlatBufferBuilder builder, int[] offsets) { return builder.createVectorOfTables(offsets); }
  public static int createQueueItemsVector(FlatBufferBuilder builder, int[] offsets) { return builder.createVectorOfTables(offsets); }
  public static int createContainersVector(FlatBufferBuilder builder, int[] offsets) { return builder.createVectorOfTables(offsets); }
  /**
   * Slots 0 to 4 hold track ids, context ids, tracks, contexts and entities; each argument must
   * already be finished, and 0 leaves its slot empty.
   */
  public static int createRoot(FlatBufferBuilder builder, int trackIds, int containerIds, int tracks, int containers, int entities) {
    builder.startTable(5);
    builder.addOffset(4, entities, 0);
    builder.addOffset(3, containers, 0);
    builder.addOffset(2, tracks, 0);
    builder.addOffset(1, containerIds, 0);
    builder.addOffset(0, trackIds, 0);
    return builder.endTable();
  }
}
