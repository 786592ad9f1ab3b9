/*
 * Holds two fixed int identifiers, each set once in the static initializer.
 */
package resources;

public abstract class ColorIds {

	public static final int a;
	public static final int b;

	static {
		a = 2131034118;
		b = 2131034119;
	}
}
