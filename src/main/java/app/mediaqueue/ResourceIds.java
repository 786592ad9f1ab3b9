package app.mediaqueue;

/**
 * Resource ids kept as literal values.
 */
public abstract class ResourceIds {
    /**
     * These are fixed int literals, so nothing at compile time checks them against resources.
     */
    public static final int resIdFirst = 2131886701;
    public static final int resIdSecond = 2131886742;
    public static final int resIdThird = 2131887241;
    public static final int resIdFourth = 2131887331;
}
