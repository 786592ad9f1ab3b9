/*
 * Holds one row's column values in a fixed-size array indexed by column. getLong maps a null value
 * to -1, and the typed getters cast, so a value of another type throws ClassCastException.
 */
package paging.cursor;

public class RowData {
    Object[] values;

    public RowData(int size) {
        values = new Object[size];
    }

    public long getLong(int column) {
        Long value = (Long) values[column];
        return value == null ? -1L : value;
    }

    public Object getObject(int column) {
        return values[column];
    }

    public String getString(int column) {
        return (String) values[column];
    }

    public void setValue(int column, Object value) {
        values[column] = value;
    }
}
