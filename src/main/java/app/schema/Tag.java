/*
 * Gives access to a buffer whose root is a four-slot FlatBuffers table: a short in slot 0 with
 * default 1, an int in slot 1, a byte in slot 2 and a union reference in slot 3. getRootTag finds
 * the root, and createTag writes all four slots between startTable and endTable.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Tag extends Table {
  // The root table's offset is stored at the buffer's current position.
  public static Tag getRootTag(ByteBuffer _bb) { return getRootTag(_bb, new Tag()); }
  /**
   * Sets little-endian order on the caller's buffer, and adds the root offset to the current
   * position rather than to zero.
   */
  public static Tag getRootTag(ByteBuffer _bb, Tag obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }

  public int getWeight() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public byte getFlag() { int o = __offset(8); return o != 0 ? bb.get(o + bb_pos) : 0; }
  /**
   * The caller supplies an object of the concrete table type expected in slot 3, and __union
   * points it at the referenced table and returns it. When the slot is empty the method returns
   * null. addCount is the adder that writes this slot.
   */
  public Table readNested(Table obj) { int o = __offset(10); return o != 0 ? __union(obj, o + bb_pos) : null; }
  /**
   * A value of 1 equals the default, so addSmallValue(builder, 1) stores nothing and this still
   * returns 1.
   */
  public short getShortValue() { int o = __offset(4); return o != 0 ? bb.getShort(o + bb_pos) : 1; }

  public static void addSmallValue(FlatBufferBuilder builder, short smallValue) { builder.addShort(0, smallValue, 1); }
  public static void addWeight(FlatBufferBuilder builder, int weight) { builder.addInt(1, weight, 0); }
  public static void addLevel(FlatBufferBuilder builder, byte level) { builder.addByte(2, level, 0); }
  public static void addCount(FlatBufferBuilder builder, int count) { builder.addOffset(3, count, 0); }
  public static int endTag(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public Tag assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
  public static int createTag(FlatBufferBuilder builder,
      short smallValue,
      int weight,
      byte level,
      int count) {
    // The fields go in widest first (offset, int, short, byte) so alignment padding stays small.
    builder.startTable(4);
    addCount(builder, count);
    addWeight(builder, weight);
    addSmallValue(builder, smallValue);
    addLevel(builder, level);
    return endTag(builder);
  }
}
