/*
 * Wraps a one-field FlatBuffers table whose slot 0, at vtable offset 4, holds an offset to a
 * Record2 table. createNested writes that field and getChild reads it back.
 */
package app.schema;

import java.nio.ByteBuffer;

public final class Nested extends com.google.flatbuffers.Table {

    /**
     * __reset points this table at position _i in _bb; returning this allows chained use.
     */
    public Nested wrap(int _i, ByteBuffer _bb) {
        setBuffer(_i, _bb);
        return this;
    }

    public void setBuffer(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
    }

    public Record2 getChild() { return getChild(new Record2()); }
    /**
     * Null when __offset(4) gives 0; otherwise the passed Record2 is rewrapped and returned.
     */
    public Record2 getChild(Record2 obj) { final int o = __offset(4); return o != 0 ? obj.wrap(__indirect(o + this.bb_pos), this.bb) : null; }

    /**
     * firstInt must be the offset of a Record2 already finished in this builder. A value of 0 is
     * dropped as the default, and getChild then returns null.
     */
    public static int createNested(com.google.flatbuffers.FlatBufferBuilder builder, int firstInt) {
        builder.startTable(1);
        addFirstInt(builder, firstInt);
        return endNested(builder);
    }

    public static void addFirstInt(com.google.flatbuffers.FlatBufferBuilder builder, int firstInt) { builder.addOffset(0, firstInt, 0); }
    public static int endNested(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
