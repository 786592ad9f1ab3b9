/*
 * Groups fixed attribute id arrays with small int constants that fall within their bounds, so code
 * can read an entry by position instead of by a literal number.
 */
package app.ids;

public abstract class StyleableIds {

	// Styleable attribute arrays and the indexes into them

	public static final int Fragment_android_name = 0;
	public static final int Fragment_android_id = 1;
	public static final int Fragment_android_tag = 2;
	/**
	 * The values 0 and 1 cover exactly the two entries of the FragmentContainerView array.
	 */
	public static final int FragmentContainerView_android_name = 0;
	public static final int FragmentContainerView_android_tag = 1;
	public static final int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f040035, 0x7f0402a9 };
	public static final int[] FontFamily = { 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247,
			0x7f040248, 0x7f040249 };
	public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570,
			0x7f040241, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f040511 };
	public static final int[] Fragment = { 0x01010003, 0x010100d0, 0x010100d1 };
	public static final int[] FragmentContainerView = { 0x01010003, 0x010100d1 };
	public static final int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3,
			0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
	public static final int[] GradientColorItem = { 0x010101a5, 0x01010514 };
}
