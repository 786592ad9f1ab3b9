package app.ids2;

/**
 * Exposes a single integer resource identifier as a public constant.
 */
public abstract class IntResourceIdsC {
    public static final int RESOURCE_ID = 0x7f0901dd;

}
