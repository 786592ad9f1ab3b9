/*
 * Reads and builds a FlatBuffers table that links three child tables: a Detail in slot 0, an
 * ItemList in slot 1 and a Record in slot 2. Each child must be finished with its own end call
 * before this table is started. Its offset is then passed to createGroup or to the add methods.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final class Group extends Table {

  public Record getFirstChild() { return readFirstChild(new Record()); }
  /**
   * __offset(8) is slot 2, the slot that addFirstRef writes.
   */
  public Record readFirstChild(Record obj) { int o = __offset(8); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public Detail getSecondChild() { return readSecondChild(new Detail()); }
  public Detail readSecondChild(Detail obj) { int o = __offset(4); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public ItemList getThirdChild() { return readThirdChild(new ItemList()); }
  public ItemList readThirdChild(ItemList obj) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public static void addFirstRef(FlatBufferBuilder builder, int firstRefOffset) { builder.addOffset(2, firstRefOffset, 0); }
  public static void addSecondRef(FlatBufferBuilder builder, int secondRefOffset) { builder.addOffset(0, secondRefOffset, 0); }
  public static void addThirdRef(FlatBufferBuilder builder, int thirdRefOffset) { builder.addOffset(1, thirdRefOffset, 0); }
  public static int endGroup(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * The parameters follow slots 0, 1 and 2: secondRefOffset is the Detail, thirdRefOffset the
   * ItemList and firstRefOffset the Record.
   */
  public static int createGroup(FlatBufferBuilder builder,
      int secondRefOffset,
      int thirdRefOffset,
      int firstRefOffset) {
    builder.startTable(3);
    addFirstRef(builder, firstRefOffset);
    addThirdRef(builder, thirdRefOffset);
    addSecondRef(builder, secondRefOffset);
    return endGroup(builder);
  }
}
