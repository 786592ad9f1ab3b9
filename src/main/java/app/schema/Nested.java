package app.schema;

import java.nio.ByteBuffer;

public final class Nested extends ab.b_2 {

    public Nested wrap(int _i, ByteBuffer _bb) {
        setBuffer(_i, _bb);
        return this;
    }

    public void setBuffer(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
    }

    public Record2 getChild() { return getChild(new Record2()); }
    /**
     * Null when b(4) gives 0; otherwise the passed Record2 is rewrapped and returned.
     */
    public Record2 getChild(Record2 obj) { final int o = b(4); return o != 0 ? obj.wrap(a(o + this.a), this.b) : null; }

    public static int createNested(ab.a_2 builder, int firstInt) {
        // E gets 1, matching the single add call below.
        builder.E(1);
        addFirstInt(builder, firstInt);
        return endNested(builder);
    }

    public static void addFirstInt(ab.a_2 builder, int firstInt) { builder.j(0, firstInt, 0); }
    public static int endNested(ab.a_2 builder) { return builder.o(); }
}
