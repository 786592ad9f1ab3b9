/*
 * Reads and builds a FlatBuffers table with three reference fields that point at a Detail, a Flag
 * and a Counter table. Each getter looks its field up through the vtable and returns null when the
 * field is absent. The static adders write the same three slots, and createBranch runs startTable,
 * the adders and endTable in one call.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final class Branch extends Table {

  public Flag getLeaf() { return readLeaf(new Flag()); }
  /**
   * __offset(6) is vtable slot 1, because a vtable offset is 4 + 2*slot. A zero result means the
   * field was never written, so the method returns null. Passing an existing Flag reuses that
   * object instead of allocating a new one.
   */
  public Flag readLeaf(Flag obj) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public Detail getMeta() { return readMeta(new Detail()); }
  public Detail readMeta(Detail obj) { int o = __offset(4); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public Counter getCounter() { return readCounter(new Counter()); }
  public Counter readCounter(Counter obj) { int o = __offset(8); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public static void addRoot(FlatBufferBuilder builder, int rootOffset) { builder.addOffset(0, rootOffset, 0); }
  public static void addRight(FlatBufferBuilder builder, int rightOffset) { builder.addOffset(1, rightOffset, 0); }
  public static void addTop(FlatBufferBuilder builder, int topOffset) { builder.addOffset(2, topOffset, 0); }
  public static int endBranch(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createBranch(FlatBufferBuilder builder,
      int rootOffset,
      int rightOffset,
      int topOffset) {
    builder.startTable(3);
    addTop(builder, topOffset);
    addRight(builder, rightOffset);
    addRoot(builder, rootOffset);
    return endBranch(builder);
  }
}
