/*
 * Reads and builds a three-slot FlatBuffers table: an int in slot 0, a boolean in slot 1 and a
 * string offset in slot 2. Missing fields read back as 0, false and null.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Flag extends Table {

  public int getCount() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public boolean isActive() { int o = __offset(6); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  /**
   * Slot 2 is filled by addIndex, whose argument must be the offset of a string created before the
   * table was started.
   */
  public String getName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

  public static void addIndex(FlatBufferBuilder builder, int index) { builder.addOffset(2, index, 0); }
  public static void addPriority(FlatBufferBuilder builder, int priority) { builder.addInt(0, priority, 0); }
  public static void addActive(FlatBufferBuilder builder, boolean active) { builder.addBoolean(1, active, false); }
  public static int endFlag(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createFlag(FlatBufferBuilder builder,
      int priority,
      boolean active,
      int index) {
    // The offset goes in first, then the int, then the one-byte boolean, so wider values are
    // aligned before narrower ones.
    builder.startTable(3);
    addIndex(builder, index);
    addPriority(builder, priority);
    addActive(builder, active);
    return endFlag(builder);
  }

  public Flag assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
}
