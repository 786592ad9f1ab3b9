package app.schema;

import base.DiagnosticsTask;
import base.PlaybackDeviceLabels;

/**
 * getDetail reads slot 0 (addFirstRef) and getList reads slot 1 (addSecondRef).
 */
public final class Holder extends PlaybackDeviceLabels {

  public Detail getDetail() { return readDetail(new Detail()); }
  public Detail readDetail(Detail obj) { int o = offset(4); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public ItemList getList() { return readList(new ItemList()); }
  public ItemList readList(ItemList obj) { int o = offset(6); return o != 0 ? obj.assign(indirect(o + bb_pos), bb) : null; }

  public static void addFirstRef(DiagnosticsTask builder, int firstRefOffset) { builder.addOffset(0, firstRefOffset, 0); }
  public static void addSecondRef(DiagnosticsTask builder, int secondRefOffset) { builder.addOffset(1, secondRefOffset, 0); }
  public static int endHolder(DiagnosticsTask builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Both offsets must come from tables finished earlier on the same builder.
   */
  public static int createHolder(DiagnosticsTask builder,
      int firstRefOffset,
      int secondRefOffset) {
    builder.startTable(2);
    addSecondRef(builder, secondRefOffset);
    addFirstRef(builder, firstRefOffset);
    return endHolder(builder);
  }
}
