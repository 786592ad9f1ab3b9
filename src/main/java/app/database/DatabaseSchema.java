/*
 * Describes a database: its file name, schema version and table definitions.
 */
package app.database;

public interface DatabaseSchema {		
	String getName();		
	int getVersion();			
	SqlBuilder.TableDef[] getTables();
}
