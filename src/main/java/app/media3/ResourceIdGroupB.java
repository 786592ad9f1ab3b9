/*
 * Re-exports four string resource ids from the generated R class as constants in this package.
 */
package app.media3;

public abstract class ResourceIdGroupB {

    public static final int ID_A = R.string.action_remove;
    public static final int ID_B = R.string.action_sort;
    public static final int ID_C = R.string.announcement_expired;
    public static final int ID_D = R.string.identity_mode_account_section_header;
}
