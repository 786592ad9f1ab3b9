/*
 * Wraps a two-field FlatBuffers table whose slot 0 refers to a Record2 and whose slot 1 refers to
 * a Config. Each getter resolves its slot through the vtable and an indirect offset, and yields
 * null when the slot was never written. createContainer writes both slots in one call.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Container2 extends Table {

  public Config getFirstItem() { return readFirstItem(new Config()); }
  public Config readFirstItem(Config obj) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public Record2 getSecondItem() { return readSecondItem(new Record2()); }
  /**
   * Unlike the Config reader, this one positions the object through Record2's wrap method.
   */
  public Record2 readSecondItem(Record2 obj) { int o = __offset(4); return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null; }

  public static void addFirstItem(FlatBufferBuilder builder, int firstItemOffset) { builder.addOffset(1, firstItemOffset, 0); }
  public static void addSecondItem(FlatBufferBuilder builder, int secondItemOffset) { builder.addOffset(0, secondItemOffset, 0); }
  public static int endContainer(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createContainer(FlatBufferBuilder builder,
      int secondItemOffset,
      int firstItemOffset) {
    builder.startTable(2);
    addFirstItem(builder, firstItemOffset);
    addSecondItem(builder, secondItemOffset);
    return endContainer(builder);
  }

  public Container2 assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
}
