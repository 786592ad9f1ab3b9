/*
 * Holds four fixed int identifiers, each assigned once in the static initializer.
 */
package resources;

public abstract class AttrIds {

	public static final int a;
	public static final int b;
	public static final int c;
	public static final int d;

	static {
		a = 2130968864;
		b = 2130968919;
		c = 2130968920;
		d = 2130968922;
	}
}
