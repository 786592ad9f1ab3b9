/*
 * Writes shuffle state in two steps: createSeedTable builds the int vector, and its offset goes to
 * writeMetadata as slot 5.
 */
package app.queueformat;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Writes an app.queuestate.FbShuffleConfig.
 */
public abstract class MetadataEncoder {
  /**
   * Each int takes 4 bytes with 4-byte alignment. Adding from the last seed keeps seedTable(0)
   * equal to seeds[0] on reading.
   */
  public static int createSeedTable(FlatBufferBuilder builder, int[] seeds) { builder.startVector(4, seeds.length, 4); for (int i = seeds.length - 1; i >= 0; i--) builder.addInt(seeds[i]); return builder.endVector(); }
  public static int writeMetadata(FlatBufferBuilder builder, int position, int capacity, int rounds, int mask, int limit, int seedTable) {
    builder.startTable(6);
    builder.addOffset(5, seedTable, 0);
    builder.addInt(4, limit, 0);
    builder.addInt(3, mask, 0);
    builder.addInt(2, rounds, 0);
    builder.addInt(1, capacity, 0);
    builder.addInt(0, position, 0);
    return builder.endTable();
  }
}
