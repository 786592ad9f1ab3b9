/*
 * Describes the SQLite database file medialibrary.sqlite at schema version 1 as three table
 * definitions handed to the database layer through DatabaseSchema. localContainer holds rows with
 * a deviceId, title, optional art URI and entityType. localContainerChildContainer links one
 * localContainer row to another with a sortOrder. localEntity holds entries tied to one container,
 * with server identity columns, title, counts and a byte blob with a format code. All three share
 * the _id column, and all foreign keys refer to localContainer.
 */
package privilor;

import app.database.DatabaseSchema;
import app.database.SqlBuilder;

public class MediaLibrarySchema implements DatabaseSchema {
    /**
     * The same Column instance is listed in every table's columns array, so each table gets an
     * INTEGER _id.
     */
    public static final SqlBuilder.Column ID_COLUMN = new SqlBuilder.Column("_id", "INTEGER");

    @Override
    public String getName() {
        return "medialibrary.sqlite";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public SqlBuilder.TableDef[] getTables() {
        // localContainer comes first, ahead of the two tables whose foreign keys name it.
        return new SqlBuilder.TableDef[]{
            new LocalContainerTable(),
            new LocalContainerChildContainerTable(),
            new LocalEntityTable()
        };
    }

    public static class LocalContainerTable extends SqlBuilder.TableDef {
        SqlBuilder.Column deviceIdColumn = new SqlBuilder.Column("deviceId", "TEXT");
        SqlBuilder.Column titleColumn = new SqlBuilder.Column("title", "TEXT");
        /**
         * artUri is the only column in this table declared with Nullability.NULL; the others use
         * the two-argument constructor.
         */
        SqlBuilder.Column artUriColumn = new SqlBuilder.Column("artUri", "TEXT", SqlBuilder.Nullability.NULL);
        SqlBuilder.Column entityTypeColumn = new SqlBuilder.Column("entityType", "INTEGER");
        /**
         * Placed in indexes rather than uniqueKeys, unlike the parent/child pair in
         * LocalContainerChildContainerTable.
         */
        SqlBuilder.IndexDef primaryKey = new SqlBuilder.IndexDef(new String[]{"deviceId", "entityType"});

        public LocalContainerTable() {
            super("localContainer");
            columns = new SqlBuilder.Column[]{
                ID_COLUMN, deviceIdColumn, titleColumn, artUriColumn, entityTypeColumn
            };
            indexes = new SqlBuilder.IndexDef[]{primaryKey};
        }
    }

    public static class LocalContainerChildContainerTable extends SqlBuilder.TableDef {
        SqlBuilder.Column localContainerParentIdColumn = new SqlBuilder.Column("localContainerParentId", "INTEGER");
        SqlBuilder.Column localContainerChildIdColumn = new SqlBuilder.Column("localContainerChildId", "INTEGER");
        SqlBuilder.Column sortOrderColumn = new SqlBuilder.Column("sortOrder", "INTEGER");
        /**
         * Both foreign keys name localContainer, so each link row joins one container row to
         * another.
         */
        SqlBuilder.ForeignKey parentForeignKey = new SqlBuilder.ForeignKey("localContainerParentId", "localContainer");
        SqlBuilder.ForeignKey childForeignKey = new SqlBuilder.ForeignKey("localContainerChildId", "localContainer");
        /**
         * Listed in uniqueKeys, covering the parent and child columns together rather than each
         * alone.
         */
        SqlBuilder.IndexDef primaryKey = new SqlBuilder.IndexDef(new String[]{"localContainerParentId", "localContainerChildId"});

        public LocalContainerChildContainerTable() {
            super("localContainerChildContainer");
            columns = new SqlBuilder.Column[]{
                ID_COLUMN, localContainerParentIdColumn, localContainerChildIdColumn, sortOrderColumn
            };
            foreignKeys = new SqlBuilder.ForeignKey[]{parentForeignKey, childForeignKey};
            uniqueKeys = new SqlBuilder.IndexDef[]{primaryKey};
        }
    }

    public static class LocalEntityTable extends SqlBuilder.TableDef {
        SqlBuilder.Column localContainerIdColumn = new SqlBuilder.Column("localContainerId", "INTEGER");
        /**
         * Stored as INTEGER because SQLite has no separate boolean type.
         */
        SqlBuilder.Column serverEntityIsContainerColumn = new SqlBuilder.Column("serverEntityIsContainer", "INTEGER");
        SqlBuilder.Column serverEntityTypeColumn = new SqlBuilder.Column("serverEntityType", "INTEGER");
        SqlBuilder.Column serverEntityUniqueIdColumn = new SqlBuilder.Column("serverEntityUniqueId", "TEXT");
        SqlBuilder.Column sortOrderColumn = new SqlBuilder.Column("sortOrder", "INTEGER");
        SqlBuilder.Column titleColumn = new SqlBuilder.Column("title", "TEXT");
        /**
         * subtitle is the only column in localEntity declared with Nullability.NULL.
         */
        SqlBuilder.Column subtitleColumn = new SqlBuilder.Column("subtitle", "TEXT", SqlBuilder.Nullability.NULL);
        SqlBuilder.Column numItemsColumn = new SqlBuilder.Column("numItems", "INTEGER");
        SqlBuilder.Column dataFormatColumn = new SqlBuilder.Column("dataFormat", "INTEGER");
        SqlBuilder.Column dataBytesColumn = new SqlBuilder.Column("dataBytes", "BLOB");
        SqlBuilder.ForeignKey containerForeignKey = new SqlBuilder.ForeignKey("localContainerId", "localContainer");
        /**
         * localContainerId leads the column order, so SQLite can use this index for lookups that
         * filter on a container and then read by sortOrder.
         */
        SqlBuilder.IndexDef primaryKey = new SqlBuilder.IndexDef(new String[]{"localContainerId", "sortOrder", "serverEntityIsContainer", "serverEntityType"});

        public LocalEntityTable() {
            super("localEntity");
            columns = new SqlBuilder.Column[]{
                ID_COLUMN, localContainerIdColumn, serverEntityIsContainerColumn, serverEntityTypeColumn, 
                serverEntityUniqueIdColumn, sortOrderColumn, titleColumn, subtitleColumn, numItemsColumn, 
                dataFormatColumn, dataBytesColumn
            };
            foreignKeys = new SqlBuilder.ForeignKey[]{containerForeignKey};
            indexes = new SqlBuilder.IndexDef[]{primaryKey};
        }
    }
}
