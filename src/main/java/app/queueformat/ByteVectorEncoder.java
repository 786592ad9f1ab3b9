/*
 * Two steps: createBytes copies the array into the buffer, and the returned offset goes to
 * encodeBytes as slot 0.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbMediaLibraryEntity.
 */
public abstract class ByteVectorEncoder {
  public static int createBytes(FlatBufferBuilder builder, byte[] bytes) { return builder.createByteVector(bytes); }
  /**
   * The byte vector must be created before startTable, since the builder cannot build two objects
   * at once.
   */
  public static int encodeBytes(FlatBufferBuilder builder, int bytes) { builder.startTable(1); builder.addOffset(0, bytes, 0); return builder.endTable(); }
}
