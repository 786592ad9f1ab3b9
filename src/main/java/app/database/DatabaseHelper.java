/*
 * Process-wide SQLiteOpenHelper driven by a static DatabaseSchema, which must be set through
 * setSchema before the first getInstance because the constructor arguments read it. When the
 * database file is first created, onCreate builds every table, then applies each table's upgrades,
 * then creates each table's indexes, so the tables exist before they are altered or indexed.
 * Foreign-key enforcement is switched on for writable connections in both onConfigure and onOpen,
 * so SqlBuilder's ON DELETE CASCADE clauses take effect.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.database.SqlBuilder.Column;
import app.database.SqlBuilder.IndexDef;
import app.database.SqlBuilder.TableDef;
import app.database.SqlBuilder.Upgrade;
import app.util.Logger2;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "f";

	/**
	 * Created once; later getInstance calls ignore the context they pass.
	 */
	private static DatabaseHelper instance = null;
	private static DatabaseSchema schema;
		
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}


	private void createTables(SQLiteDatabase db) {
		for (TableDef table : schema.getTables()) {
			Logger2.debug(TAG, "Creating table: " + table.name);
			String sql = SqlBuilder.createTableSql(table);
			Logger2.debug(TAG, "SQL=" + sql);
			db.execSQL(sql);
		}
		for (TableDef table : schema.getTables()) {
			if (table.upgrades != null) {
				for (Upgrade u : table.upgrades) {
					Logger2.debug(TAG, "Altering table: " + table.name);
					String sql = SqlBuilder.addColumnSql(table, u);
					Logger2.debug(TAG, "SQL=" + sql);
					db.execSQL(sql);
				}
			}
		}

		for (TableDef table : schema.getTables()) {
			if (table.indexes != null) {
				// Numbering restarts at 1 for each table, giving index names such as "itemsIdx1"
				// and "itemsIdx2" that are unique within that table.
				int i = 1;
				for (IndexDef idx : table.indexes) {
					Logger2.debug(TAG, "Creating index on table: " + table.name);
					String sql = SqlBuilder.createIndexSql(table, idx, i);
					Logger2.debug(TAG, "SQL=" + sql);
					db.execSQL(sql);
					i++;
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context, schema.getName(), null, schema.getVersion());
		}
		return instance;
	}
	
	public static void setSchema(DatabaseSchema schema) {
		DatabaseHelper.schema=schema;
	}

	public void setForeignKeys(SQLiteDatabase db, boolean on) {
		db.setForeignKeyConstraintsEnabled(on);
	}

	/**
	 * Prefixes each declared column with its table, so table "items" with column "_id" yields
	 * "items._id".
	 */
	public String[] getQualifiedColumns(TableDef table) {
		List list = new ArrayList();
		if (table.columns != null) {
			for (Column col : table.columns) {
				list.add(table.name + "." + col.name);
			}
		}
		if (table.upgrades != null && table.upgrades.length > 0) {
			String prefix = table.name + ".";
			// Upgrade has no concrete kind, so upgraded columns cannot be listed
			throw new NullPointerException();
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Only writable connections get foreign-key enforcement turned on.
		if (!db.isReadOnly()) {
			setForeignKeys(db, true);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file has no schema version yet.
		createTables(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			setForeignKeys(db, true);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
