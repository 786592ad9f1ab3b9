/*
 * Declarative schema pieces (columns, foreign keys, unique keys, indexes and upgrades) grouped
 * under a TableDef, plus static methods that turn them into SQLite DDL strings for DatabaseHelper
 * to run. createTableSql emits the columns, then the foreign keys, then the unique constraints,
 * ending each with ",\n". It then strips the last comma before closing the statement.
 */
package app.database;

import android.provider.BaseColumns;
import android.text.TextUtils;

public abstract class SqlBuilder {

	public static class Column {
		public String name;
		public String type;
		/**
		 * Columns are NOT NULL unless built with Nullability.NULL.
		 */
		public Nullability nullability = Nullability.NOTNULL;

		public Column(String name_, String type_) {
			name = name_;
			type = type_;
		}

		public Column(String name_, String type_, Nullability nullability_) {
			name = name_;
			type = type_;
			nullability = nullability_;
		}
	}

	public enum Nullability {
		NOTNULL, NULL
	}

	public static class ForeignKey {
		public String column;
		public String referencedTable;
		/**
		 * Foreign keys point at the referenced table's _id unless changed.
		 */
		public String referencedColumn = BaseColumns._ID;
		public Nullability nullability = Nullability.NOTNULL;

		public ForeignKey(String column_, String referencedTable_) {
			column = column_;
			referencedTable = referencedTable_;
		}
	}

	public static class IndexDef {
		public String[] columns;
		public IndexDef(String[] cols) {
			columns = cols;
		}

	}

	/**
	 * createTableSql iterates columns directly, so columns must be non-null; foreignKeys,
	 * uniqueKeys and indexes may stay null.
	 */
	public static abstract class TableDef implements BaseColumns {
		public String name;
		public Column[] columns;
		public ForeignKey[] foreignKeys = null;
		public IndexDef[] uniqueKeys = null;
		public IndexDef[] indexes = null;
		public Upgrade[] upgrades;
		public TableDef(String name) {
			super();
			this.name = name;
		}

		
	}

	public static abstract class Upgrade {
	}		

	public static String addColumnSql(TableDef table,Upgrade u) {
		StringBuffer sql = new StringBuffer("ALTER TABLE " + table.name + " ADD COLUMN ");
		// Upgrade has no concrete kind, so no column definition can be appended
		throw new NullPointerException();
	}

	public static String createTableSql(TableDef table) {
		StringBuffer sql = new StringBuffer("CREATE TABLE " + table.name + " (\n");

		for (Column col : table.columns) {
			sql.append(" " + col.name + " " + col.type);
			// A column named _id becomes the primary key: Column("_id", "INTEGER") renders as "
			// _id INTEGER PRIMARY KEY NOT NULL", which in SQLite aliases the rowid that insert
			// returns.
			if (col.name.equals(BaseColumns._ID)) {
				sql.append(" PRIMARY KEY");
			}
			if (col.nullability.equals(Nullability.NOTNULL)) {
				sql.append(" NOT NULL");
			}
			sql.append(",\n");
		}

		if (table.foreignKeys != null) {
			for (ForeignKey fk : table.foreignKeys) {
				// Deleting a referenced row also deletes the rows that point at it, since the
				// helper enables foreign keys.
				sql.append(String.format("FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", fk.column, fk.referencedTable, fk.referencedColumn));
				sql.append(",\n");
			}
		}
		if (table.uniqueKeys != null) {
			for (IndexDef index : table.uniqueKeys) {
				sql.append("UNIQUE (");
				sql.append(TextUtils.join(",", index.columns));
				sql.append("),\n");
			}

		}
		// Every entry ends in ",\n", so the character at len - 2 is the final comma. For example,
		// "... NOT NULL,\n" becomes "... NOT NULL\n" before ");" is appended.
		int len = sql.length();
		if (sql.charAt(len - 2) == ',') {
			sql.deleteCharAt(len - 2);
		}

		sql.append(");");
		return sql.toString();
	}

	/**
	 * Builds a non-unique index named from the table and counter, so table "items", i = 2 and
	 * columns {a, b} give "CREATE INDEX itemsIdx2 ON items(a,b)".
	 */
	public static String createIndexSql(TableDef table, IndexDef index, int i) {
		StringBuffer sql = new StringBuffer("CREATE INDEX " + table.name + "Idx" + i + " ON " + table.name + "(");
		sql.append(TextUtils.join(",", index.columns));
		sql.append(")");
		return sql.toString();
	}

}
