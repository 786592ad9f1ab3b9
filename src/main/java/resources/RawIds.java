package resources;

/**
 * Holds three fixed int identifiers, each assigned once when the class loads.
 */
public abstract class RawIds {

	public static final int a;
	public static final int b;
	public static final int c;

	static {
		a = 2131623937;
		b = 2131623938;
		c = 2131623941;
	}
}
