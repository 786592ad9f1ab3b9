/*
 * Builds and reads a FlatBuffers table of three string offsets and a long timestamp. Slot n sits
 * at vtable offset 4 + 2n, so addSlotZero, addSlotOne and addSlotTwo feed getLabel, getSummary and
 * getTitle, and addTimestamp feeds getTimestamp.
 */
package app.schema;

import java.nio.ByteBuffer;

public final class Record2 extends com.google.flatbuffers.Table {

    public Record2 wrap(int _i, ByteBuffer _bb) {
        setBuffer(_i, _bb);
        return this;
    }

    public void setBuffer(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
    }

    /**
     * An absent string reads as null; a present one is decoded from the buffer on every call.
     */
    public String getLabel() {
        final int o = __offset(4); return o != 0 ? __string(o + this.bb_pos) : null;
    }

    public String getSummary() {
        final int o = __offset(6); return o != 0 ? __string(o + this.bb_pos) : null;
    }

    public String getTitle() {
        final int o = __offset(8); return o != 0 ? __string(o + this.bb_pos) : null;
    }

    public long getTimestamp() {
        // -2L comes back when __offset(10) gives 0; keep it equal to the default passed to g in
        // addTimestamp.
        final int o = __offset(10); return o != 0 ? this.bb.getLong(o + this.bb_pos) : -2L;
    }

    /**
     * Each text argument must be a string offset created in this builder before startTable. The
     * 8-byte timestamp is added first, ahead of the 4-byte offsets, in the usual largest-first
     * order.
     */
    public static int createRecord(com.google.flatbuffers.FlatBufferBuilder builder, int textA, int textB, int textC, long timestamp) {
        builder.startTable(4);
        addTimestamp(builder, timestamp);
        addSlotTwo(builder, textC);
        addSlotOne(builder, textB);
        addSlotZero(builder, textA);
        return endRecord(builder);
    }

    /**
     * A timestamp equal to -2 matches the default and is not stored, yet getTimestamp still
     * returns -2 for it.
     */
    public static void addTimestamp(com.google.flatbuffers.FlatBufferBuilder builder, long timestamp) { builder.addLong(3, timestamp, -2L); }
    public static void addSlotTwo(com.google.flatbuffers.FlatBufferBuilder builder, int offset) { builder.addOffset(2, offset, 0); }
    public static void addSlotOne(com.google.flatbuffers.FlatBufferBuilder builder, int offset) { builder.addOffset(1, offset, 0); }
    public static void addSlotZero(com.google.flatbuffers.FlatBufferBuilder builder, int offset) { builder.addOffset(0, offset, 0); }
    public static int endRecord(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
