/*
 * Builds and reads a two-field FlatBuffers table whose fields hold offsets to other tables. Slot n
 * sits at vtable offset 4 + 2n. getChildB therefore reads slot 0, filled by addFirstInt, and
 * getChildA reads slot 1, filled by addSecondInt.
 */
package app.schema;

public final class Frame extends com.google.flatbuffers.Table {

    public static void addFirstInt(com.google.flatbuffers.FlatBufferBuilder builder, int x) { builder.addOffset(0, x, 0); }
    public static void addSecondInt(com.google.flatbuffers.FlatBufferBuilder builder, int x) { builder.addOffset(1, x, 0); }

    /**
     * Both offsets must point at tables already finished in this builder, because startTable opens
     * this one. An offset of 0 equals the default and is left out, so the matching getter returns
     * null.
     */
    public static int createFrame(com.google.flatbuffers.FlatBufferBuilder builder, int firstInt, int secondInt) {
        builder.startTable(2);
        addSecondInt(builder, secondInt);
        addFirstInt(builder, firstInt);
        return endFrame(builder);
    }

    public static int endFrame(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }

    public Flag getChildA() { return getChildA(new Flag()); }
    /**
     * Null when __offset(6) gives 0; otherwise the passed obj is rewrapped and returned, so one instance
     * can be reused.
     */
    public Flag getChildA(Flag obj) { final int o = __offset(6); return o != 0 ? obj.assign(__indirect(o + this.bb_pos), this.bb) : null; }
    public Detail getChildB() { return getChildB(new Detail()); }
    public Detail getChildB(Detail obj) { final int o = __offset(4); return o != 0 ? obj.assign(__indirect(o + this.bb_pos), this.bb) : null; }
}
