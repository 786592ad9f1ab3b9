/*
 * Reads and builds a two-slot FlatBuffers table whose slot 0 refers to a Detail and whose slot 1
 * refers to a Flag. addSource fills slot 0 and addTarget fills slot 1, so createLink's
 * sourceOffset must be a Detail and its targetOffset a Flag.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final class Link extends Table {

  public Flag getSourceFlag() { return readSourceFlag(new Flag()); }
  public Flag readSourceFlag(Flag obj) { int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public Detail getDetail() { return readDetail(new Detail()); }
  public Detail readDetail(Detail obj) { int o = __offset(4); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }

  public static void addSource(FlatBufferBuilder builder, int sourceOffset) { builder.addOffset(0, sourceOffset, 0); }
  public static void addTarget(FlatBufferBuilder builder, int targetOffset) { builder.addOffset(1, targetOffset, 0); }
  public static int endLink(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static int createLink(FlatBufferBuilder builder,
      int sourceOffset,
      int targetOffset) {
    builder.startTable(2);
    addTarget(builder, targetOffset);
    addSource(builder, sourceOffset);
    return endLink(builder);
  }
}
