package app.schema;

import java.nio.ByteBuffer;

public final class Record2 extends ab.b_2 {

    public Record2 wrap(int _i, ByteBuffer _bb) {
        setBuffer(_i, _bb);
        return this;
    }

    public void setBuffer(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
    }

    public String getLabel() {
        // Each string getter returns null when its b lookup gives 0.
        final int o = b(4); return o != 0 ? c(o + this.a) : null;
    }

    public String getSummary() {
        final int o = b(6); return o != 0 ? c(o + this.a) : null;
    }

    public String getTitle() {
        final int o = b(8); return o != 0 ? c(o + this.a) : null;
    }

    public long getTimestamp() {
        // -2L comes back when b(10) gives 0; keep it equal to the default passed to g in
        // addTimestamp.
        final int o = b(10); return o != 0 ? this.b.getLong(o + this.a) : -2L;
    }

    public static int createRecord(ab.a_2 builder, int textA, int textB, int textC, long timestamp) {
        // E gets 4, one per add call below; fields are added from index 3 down to 0.
        builder.E(4);
        addTimestamp(builder, timestamp);
        addSlotTwo(builder, textC);
        addSlotOne(builder, textB);
        addSlotZero(builder, textA);
        return endRecord(builder);
    }

    public static void addTimestamp(ab.a_2 builder, long timestamp) { builder.g(3, timestamp, -2L); }
    public static void addSlotTwo(ab.a_2 builder, int offset) { builder.j(2, offset, 0); }
    public static void addSlotOne(ab.a_2 builder, int offset) { builder.j(1, offset, 0); }
    public static void addSlotZero(ab.a_2 builder, int offset) { builder.j(0, offset, 0); }
    public static int endRecord(ab.a_2 builder) { return builder.o(); }
}
