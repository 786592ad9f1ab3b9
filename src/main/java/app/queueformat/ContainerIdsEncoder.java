/*
 * Builds a context id list in two steps: createIds, then encodeIds with its offset.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbContextIdList.
 */
public abstract class ContainerIdsEncoder {
  /**
   * The builder writes back to front, so adding from the last id keeps the vector in array order.
   * Each long takes 8 bytes with 8-byte alignment.
   */
  public static int createIds(FlatBufferBuilder builder, long[] ids) { builder.startVector(8, ids.length, 8); for (int i = ids.length - 1; i >= 0; i--) builder.addLong(ids[i]); return builder.endVector(); }
  public static int encodeIds(FlatBufferBuilder builder, int ids) { builder.startTable(1); builder.addOffset(0, ids, 0); return builder.endTable(); }
}
