/*
 * Stores two vectors of table references: Nested elements in slot 0 and Container2 elements in
 * slot 1. A writer builds each vector with the vector helpers from offsets of finished tables,
 * then passes the vector offsets to createItemList. A reader gets a vector's length first and then
 * its elements by index.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class ItemList extends Table {

  public Container2 getItemAt(int j) { return readItemAt(new Container2(), j); }
  /**
   * __vector(o) gives the position of the first element and each element is a 4-byte offset, so
   * element j sits at start + 4*j before __indirect follows it. j is not checked against
   * getItemLength, so callers must keep 0 <= j < length.
   */
  public Container2 readItemAt(Container2 obj, int j) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * Returns 0 when the vector was never written, so a loop up to this length simply does nothing
   * for an absent field.
   */
  public int getItemLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public Nested getValueAt(int j) { return readValueAt(new Nested(), j); }
  /**
   * Uses the same indexing as readItemAt, but positions the Nested object through its wrap method.
   */
  public Nested readValueAt(Nested obj, int j) { int o = __offset(4); return o != 0 ? obj.wrap(__indirect(__vector(o) + j * 4), bb) : null; }
  public int getValueLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

  public static void addItem(FlatBufferBuilder builder, int itemOffset) { builder.addOffset(1, itemOffset, 0); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(0, valueOffset, 0); }
  // Elements are added last to first because the buffer is built back to front.
  public static int createItemVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * Uses the same layout as createItemVector, and an empty array yields an empty vector of length
   * 0.
   */
  public static int createValueVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endItemList(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public ItemList assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
  public static int createItemList(FlatBufferBuilder builder,
      int valueOffset,
      int itemOffset) {
    // Both vectors must be finished before this call, because the builder rejects nested objects.
    builder.startTable(2);
    addItem(builder, itemOffset);
    addValue(builder, valueOffset);
    return endItemList(builder);
  }
}
