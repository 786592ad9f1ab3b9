package app.schema;

import base.DiagnosticsTask;
import base.PlaybackDeviceLabels;

/**
 * getSecondChild reads slot 0, getThirdChild slot 1 and getFirstChild slot 2. These are written by
 * addSecondRef, addThirdRef and addFirstRef.
 */
public final class Group extends PlaybackDeviceLabels {

  public Record getFirstChild() { return readFirstChild(new Record()); }
  public Record readFirstChild(Record obj) { int o = offset(8); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public Detail getSecondChild() { return readSecondChild(new Detail()); }
  public Detail readSecondChild(Detail obj) { int o = offset(4); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public ItemList getThirdChild() { return readThirdChild(new ItemList()); }
  public ItemList readThirdChild(ItemList obj) { int o = offset(6); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public static void addFirstRef(DiagnosticsTask builder, int firstRefOffset) { builder.addOffset(2, firstRefOffset, 0); }
  public static void addSecondRef(DiagnosticsTask builder, int secondRefOffset) { builder.addOffset(0, secondRefOffset, 0); }
  public static void addThirdRef(DiagnosticsTask builder, int thirdRefOffset) { builder.addOffset(1, thirdRefOffset, 0); }
  public static int endGroup(DiagnosticsTask builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * All three offsets must be finished on this builder before startTable. The argument order
   * differs from the slot order.
   */
  public static int createGroup(DiagnosticsTask builder,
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
