/*
 * Holds one fixed int identifier, assigned once in the static initializer.
 */
package resources;

public abstract class StyleIds {

	public static final int a;

	static {
		a = 2132082698;
	}
}
