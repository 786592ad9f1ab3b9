/*
 * Exposes a single integer resource identifier as a public constant.
 */
package app.ids2;

public abstract class IntResourceIdsA {
    public static final int RESOURCE_ID = 0x7f0403f4;

}
