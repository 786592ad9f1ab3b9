package app.schema;

public final class Frame extends ab.b_2 {

    public static void addFirstInt(ab.a_2 builder, int x) { builder.j(0, x, 0); }
    public static void addSecondInt(ab.a_2 builder, int x) { builder.j(1, x, 0); }

    public static int createFrame(ab.a_2 builder, int firstInt, int secondInt) {
        // E gets 2, one per add call below; the second int is added before the first.
        builder.E(2);
        addSecondInt(builder, secondInt);
        addFirstInt(builder, firstInt);
        return endFrame(builder);
    }

    public static int endFrame(ab.a_2 builder) { return builder.o(); }

    public Flag getChildA() { return getChildA(new Flag()); }
    /**
     * Null when b(6) gives 0; otherwise the passed obj is rewrapped and returned, so one instance
     * can be reused.
     */
    public Flag getChildA(Flag obj) { final int o = b(6); return o != 0 ? obj.wrap(a(o + this.a), this.b) : null; }
    public Detail getChildB() { return getChildB(new Detail()); }
    public Detail getChildB(Detail obj) { final int o = b(4); return o != 0 ? obj.wrap(a(o + this.a), this.b) : null; }
}
