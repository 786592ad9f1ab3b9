/*
 * Holds two fixed int identifiers, each assigned once when the class loads.
 */
package resources;

public abstract class DrawableIds {

	public static final int a;
	public static final int b;

	static {
		a = 2130837507;
		b = 2130837508;
	}
}
