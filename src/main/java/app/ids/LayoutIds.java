/*
 * Holds integer layout resource ids as static constants.
 */
package app.ids;

public abstract class LayoutIds {

	// Resource ids

	public static final int layout_activity_main = 0x7f090176;
	public static final int page_info = 0x7f0903f4;
	public static final int track_list_row = 0x7f09047f;
}
