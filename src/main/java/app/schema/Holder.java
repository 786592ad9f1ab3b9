/*
 * Reads and builds a two-slot FlatBuffers table that points at a Detail in slot 0 and an ItemList
 * in slot 1. A missing reference reads as null. createHolder takes both child offsets, which must
 * already be finished, and writes them in one call.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final class Holder extends Table {

  public Detail getDetail() { return readDetail(new Detail()); }
  /**
   * Passing a reused Detail avoids allocating, but that same object is repositioned on each call.
   */
  public Detail readDetail(Detail obj) { int o = __offset(4); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public ItemList getList() { return readList(new ItemList()); }
  public ItemList readList(ItemList obj) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public static void addFirstRef(FlatBufferBuilder builder, int firstRefOffset) { builder.addOffset(0, firstRefOffset, 0); }
  public static void addSecondRef(FlatBufferBuilder builder, int secondRefOffset) { builder.addOffset(1, secondRefOffset, 0); }
  public static int endHolder(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createHolder(FlatBufferBuilder builder,
      int firstRefOffset,
      int secondRefOffset) {
    builder.startTable(2);
    addSecondRef(builder, secondRefOffset);
    addFirstRef(builder, firstRefOffset);
    return endHolder(builder);
  }
}
