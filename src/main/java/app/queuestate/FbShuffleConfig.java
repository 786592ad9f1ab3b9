/*
 * Reads shuffle state in place: five int slots, then the seed vector in slot 5.
 */
package app.queuestate;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

/**
 * A SeededRandom state (MetadataEncoder).
 */
public final class FbShuffleConfig extends Table {
  public FbShuffleConfig assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  /**
   * Absent ints read as 0, the value writeMetadata leaves unstored.
   */
  public int position() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int capacity() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int rounds() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int mask() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int limit() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Seed j lies 4 × j bytes into the vector, and j must be below seedTableLength().
   */
  public int seedTable(int j) { int o = __offset(14); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  public int seedTableLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
}
