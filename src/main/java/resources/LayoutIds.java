/*
 * Holds one fixed int identifier, assigned once in the static initializer.
 */
package resources;

public abstract class LayoutIds {

	public static final int a;

	static {
		a = 2131361865;
	}
}
