/*
 * Holds nine fields of a FlatBuffers table, each with a default that the reader and the writer
 * repeat. A getter returns its default when the vtable has no entry, and an adder skips writing a
 * value equal to its default. For a written value to read back unchanged, the two defaults for a
 * slot must stay equal. createConfig fills all nine slots between startTable and endTable, and
 * assign repositions the object over a buffer.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Config extends Table {

  public int getMode() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Example: addLevel(builder, 7) stores nothing because 7 is the default, and getLevel then finds
   * offset 0 and returns 7.
   */
  public int getLevel() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 7; }
  public int getRange() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 7; }
  public int getDepth() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 2; }
  public int getOffset() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 6; }
  public int getWidth() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 17; }
  public boolean isEnabled() { int o = __offset(16); return o != 0 ? 0!=this.bb.get(o + this.bb_pos) : (boolean)true; }
  public int getScale() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : -2; }
  /**
   * __offset(18) is slot 7, the slot addLimit fills with an offset, so that offset must point at a
   * string created before the table was started.
   */
  public String getName() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }

  public static void addMode(FlatBufferBuilder builder, int mode) { builder.addInt(0, mode, 0); }
  public static void addLevel(FlatBufferBuilder builder, int level) { builder.addInt(1, level, 7); }
  public static void addDepth(FlatBufferBuilder builder, int depth) { builder.addInt(2, depth, 7); }
  public static void addOffset(FlatBufferBuilder builder, int offset) { builder.addInt(3, offset, 6); }
  public static void addWeight(FlatBufferBuilder builder, int weight) { builder.addInt(4, weight, 17); }
  public static void addHeight(FlatBufferBuilder builder, int height) { builder.addInt(5, height, 2); }
  public static void addEnabled(FlatBufferBuilder builder, boolean enabled) { builder.addBoolean(6, enabled, true); }
  public static void addLimit(FlatBufferBuilder builder, int limit) { builder.addOffset(7, limit, 0); }
  public static void addScale(FlatBufferBuilder builder, int scale) { builder.addInt(8, scale, -2); }
  public static int endConfig(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createConfig(FlatBufferBuilder builder,
      int mode,
      int level,
      int depth,
      int offset,
      int weight,
      int height,
      boolean enabled,
      int limit,
      int scale) {
    // The ints and the offset go in before the one-byte boolean so the builder inserts fewer
    // alignment padding bytes. The table must not be opened while another object is still being
    // built.
    builder.startTable(9);
    addScale(builder, scale);
    addLimit(builder, limit);
    addHeight(builder, height);
    addWeight(builder, weight);
    addOffset(builder, offset);
    addDepth(builder, depth);
    addLevel(builder, level);
    addMode(builder, mode);
    addEnabled(builder, enabled);
    return endConfig(builder);
  }

  /**
   * Lets one Config object be reused over many positions or buffers without allocating, and
   * returns this so calls can chain.
   */
  public Config assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
}
