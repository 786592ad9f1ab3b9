/*
 * Describes a thirteen-slot FlatBuffers table: eleven strings, an int in slot 2 with default 101
 * and a boolean in slot 9 with default false. A writer calls startDetail, then any of the adders,
 * then endDetail. Every string must be created before startDetail because the builder cannot nest
 * objects. Getters and adders are paired only by slot number, not by name or by the order they are
 * declared in.
 */
package app.schema;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;

public final class Detail extends Table {

  /**
   * Since a vtable offset is 4 + 2*slot, __offset(4) is slot 0, which addZeta writes, and
   * __offset(28) further down is slot 12, which addLambda writes.
   */
  public String getCaption() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String getHeading() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns 101 both when slot 2 was never written and when addEta was given 101, since the adder
   * omits default values.
   */
  public int getCode() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 101; }
  public String getSubtitle() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public String getLabel() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public String getSymbol() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public String getMarker() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public String getSuffix() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Slot 9 is written by addIota, and any nonzero byte reads as true.
   */
  public boolean isVisible() { int o = __offset(22); return o != 0 ? 0!=this.bb.get(o + this.bb_pos) : (boolean)false; }
  public String getPrefix() { int o = __offset(20); return o != 0 ? __string(o + bb_pos) : null; }
  public String getHint() { int o = __offset(24); return o != 0 ? __string(o + bb_pos) : null; }
  public String getUnits() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
  public String getNote() { int o = __offset(28); return o != 0 ? __string(o + bb_pos) : null; }

  /**
   * Reserves room for 13 slots, so slot indices 0 to 12 are valid for the adders.
   */
  public static void startDetail(FlatBufferBuilder builder) { builder.startTable(13); }
  public static void addNu(FlatBufferBuilder builder, int nu) { builder.addOffset(3, nu, 0); }
  public static void addMu(FlatBufferBuilder builder, int mu) { builder.addOffset(4, mu, 0); }
  public static void addDelta(FlatBufferBuilder builder, int delta) { builder.addOffset(5, delta, 0); }
  public static void addGamma(FlatBufferBuilder builder, int gamma) { builder.addOffset(6, gamma, 0); }
  public static void addBeta(FlatBufferBuilder builder, int beta) { builder.addOffset(7, beta, 0); }
  public static void addAlpha(FlatBufferBuilder builder, int alpha) { builder.addOffset(8, alpha, 0); }
  public static void addIota(FlatBufferBuilder builder, boolean iota) { builder.addBoolean(9, iota, false); }
  public static void addKappa(FlatBufferBuilder builder, int kappa) { builder.addOffset(10, kappa, 0); }
  public static void addEpsilon(FlatBufferBuilder builder, int epsilon) { builder.addOffset(11, epsilon, 0); }
  public static void addLambda(FlatBufferBuilder builder, int lambda) { builder.addOffset(12, lambda, 0); }
  public static int endDetail(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
      /**
       * The adders for slots 0 to 2 sit after endDetail, but like the rest they must be called
       * between startDetail and endDetail.
       */
      public static void addZeta(FlatBufferBuilder builder, int zeta) { builder.addOffset(0, zeta, 0); }
      public static void addTheta(FlatBufferBuilder builder, int theta) { builder.addOffset(1, theta, 0); }
      public static void addEta(FlatBufferBuilder builder, int eta) { builder.addInt(2, eta, 101); }

  public Detail assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public void __reset(int _i, ByteBuffer _bb) {
    super.__reset(_i, _bb);
  }
}
