/*
 * Checked exception wrapping any underlying failure from a data-access call.
 */
package app.database;

public class DaoException extends Exception {
	public DaoException(Throwable t) {
		super(t);
	}
}
