/*
 * Re-exports four view ids from the generated R class as constants.
 */
package app.media3;

public abstract class ResourceIdGroupA {

    public static final int ID_A = R.id.action;
    public static final int ID_B = R.id.info;
    public static final int ID_C = R.id.info2;
    public static final int ID_D = R.id.reset;
}
