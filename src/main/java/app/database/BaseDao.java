/*
 * Generic SQLite data access for one table, with subclasses supplying the table name and the
 * conversions between an Entity and a Cursor row or ContentValues. Each operation takes a database
 * from the shared DatabaseHelper and rethrows any failure as a DaoException. A Selection carries
 * the WHERE clause and its arguments, and queryPage returns one page plus the total match count.
 * The cursor getters return a default when a column is absent, unless assertions are enabled.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import app.ContentApplication;

public abstract class BaseDao {

	/**
	 * Supplies the readable or writable database for every call; it is never reassigned after
	 * construction.
	 */
	private DatabaseHelper helper;

	public BaseDao(DatabaseHelper helper) {
		this.helper = helper;
	}

	/**
	 * Returns how many rows matched the selection and were removed; a null selection object fails
	 * and is wrapped.
	 */
	public int delete2(Selection selection) throws DaoException {
		try {
			return getHelper().getWritableDatabase().delete(getTableName(), selection.selection, selection.selectionArgs);
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * The id is bound as a text argument to "_id = ?", so the result is the number of rows
	 * deleted.
	 */
	public int deleteById(long id2) throws DaoException {
		try {
			return getHelper().getWritableDatabase().delete(getTableName(), BaseColumns._ID + " = ?", new String[] { id2 + "" });
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Converts the cursor's current row; findById and queryPage position the cursor before calling
	 * it.
	 */
	public abstract Entity fromCursor(Cursor c);

	public DatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * A -1 for a missing column cannot be told apart from a stored -1.
	 */
	public int getInt(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		// A missing column yields a default value unless assertions are enabled
		if (idx < 0 && !ContentApplication.assertionsEnabled()) {
			return -1;
		}
		return cursor.getInt(idx);
	}

	public long getLong(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		if (idx < 0 && !ContentApplication.assertionsEnabled()) {
			return -1;
		}
		return cursor.getLong(idx);
	}

	/**
	 * Returns null when no row has the id; a second matching row raises IllegalStateException,
	 * which is wrapped in DaoException.
	 */
	public Entity findById(long id) throws DaoException {
		try {
			Cursor c = getHelper().getReadableDatabase().query(getTableName(), null, BaseColumns._ID + " = ?", new String[] { id + "" }, null, null, null);
			Entity o = null;
			if (c.moveToFirst()) {
				if (c.getCount() > 1) {
					throw new IllegalStateException();
				}
				o = fromCursor(c);
			}
			c.close();
			return o;
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * A missing column or SQL NULL both yield an empty array; NULL first reports through
	 * assertFail.
	 */
	public byte[] getBlob(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		if (idx < 0 && !ContentApplication.assertionsEnabled()) {
			return new byte[] {};
		}
		if (cursor.isNull(idx)) {
			ContentApplication.assertFail();
			return new byte[] {};
		}
		return cursor.getBlob(idx);
	}

	/**
	 * Returns null both for a missing column and for SQL NULL.
	 */
	public String getString(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		if (idx < 0 && !ContentApplication.assertionsEnabled()) {
			return null;
		}
		if (cursor.isNull(idx)) {
			return null;
		}
		return cursor.getString(idx);
	}

	public String getStringOrDefault(Cursor cursor, String columnName, String dfltValue) {
		int idx = cursor.getColumnIndex(columnName);
		if (idx < 0 && !ContentApplication.assertionsEnabled()) {
			return dfltValue;
		}
		if (cursor.isNull(idx)) {
			return dfltValue;
		}
		return cursor.getString(idx);
	}

	/**
	 * Counts rows matching the selection; the Selection object itself must not be null.
	 */
	public long count(Selection selectedColumns) throws DaoException {
		try {
			return DatabaseUtils.queryNumEntries(getHelper().getReadableDatabase(), getTableName(), selectedColumns.selection, selectedColumns.selectionArgs);
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Uses SQLite's "offset,limit" form, so offset 20 and limit 10 give "20,10": skip 20 rows,
	 * return the next 10.
	 */
	protected String limitClause(int offset, int limit) {
		return offset + "," + limit;
	}
	public PageResult query2(Selection selectedColumns,  int offset,int limit,String orderBy) throws DaoException {
		return queryPage(selectedColumns, offset,limit, orderBy, true);
	}

	/**
	 * The count covers all matching rows regardless of the limit. For example, 35 matches with
	 * offset 30 and limit 10 give 5 items and a count of 35. When includeCount is false, the count
	 * stays 0.
	 */
	private PageResult queryPage(Selection selectedColumns,int offset,int limit , String orderBy, boolean includeCount) throws DaoException {
		try {
			List items = new ArrayList();
			SQLiteDatabase db2 = getHelper().getReadableDatabase();
			long count = 0;
			if (includeCount) {
				count = DatabaseUtils.queryNumEntries(db2, getTableName(), selectedColumns.selection, selectedColumns.selectionArgs);
			}
			Cursor c = db2.query(getTableName(), null, selectedColumns.selection, selectedColumns.selectionArgs, 
					null, null, orderBy, limitClause(offset,limit));
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				items.add(fromCursor(c));
				c.moveToNext();
			}
			c.close();
			return new PageResult(items, count);
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * insertOrThrow raises on constraint violations instead of returning -1. The new row id is
	 * written back so the entity can later be found or deleted by id.
	 */
	public void insert(Entity o) throws DaoException {
		try {
			ContentValues values = toValues(o);
			long id1 = getHelper().getWritableDatabase().insertOrThrow(getTableName(), null, values);
			o.setId(id1);
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Holds one page of entities together with the total number of rows that matched.
	 */
	public static class PageResult {
		private List items;
		private long count;

		public PageResult(List items_, long count_) {
			items = items_;
			count = count_;
		}

		public List getItems() {
			return items;
		}

		public long getCount() {
			return count;
		}
	}

	/**
	 * The WHERE clause uses ? placeholders, bound in order from selectionArgs.
	 */
	public static class Selection {
		public String selection;
		public String[] selectionArgs;

		public Selection(String selection_, String[] selectionArgs_) {
			selection = selection_;
			selectionArgs = selectionArgs_;
		}

	}

	/**
	 * Writes the full toValues output to every row the selection matches; the entity's id
	 * restricts nothing unless the selection does.
	 */
	public void update2(Entity o, Selection selectionAndArgs) throws DaoException {
		try {
			ContentValues values2 = toValues(o);
			getHelper().getWritableDatabase().update(getTableName(), values2, selectionAndArgs.selection, selectionAndArgs.selectionArgs);
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Builds the column values used by both insert and update2.
	 */
	public abstract ContentValues toValues(Entity o);

	public abstract String getTableName();

}
