/*
 * Maps rows of the localEntity table to EntityRecord and back, supplying getTableName, fromCursor
 * and toValues to BaseDao, whose count, query2, update2, delete2 and findById the other methods
 * call. Lookups are built as Selection filters: one by container and unique id, one by container
 * with optional type filters. Sort order is kept per container. shiftSortOrders opens a gap and
 * updateEntitySortOrder places a single row, so inserting at a position takes the shift first.
 */
package app.localdb;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.database.BaseDao;
import app.database.DaoException;
import app.database.DatabaseHelper;
import app.database.Entity;
import app.database.RangedEntity;

/** Rows of localEntity: the items of a local container, stored encoded in dataBytes. */
public class LocalEntityDao extends BaseDao {

    public LocalEntityDao(DatabaseHelper helper) {
        super(helper);
    }

    /** Start is the container id, end the sort order. */
    public static class EntityRecord extends RangedEntity {
        /**
         * Stored as an int column rather than a boolean; byContainer matches it against "1" or
         * "0".
         */
        private final int isContainer;
        private final int entityType;
        private final String uniqueId;
        private final String title;
        private final String subtitle;
        /**
         * Read from and written to the numItems column, not a column of its own name.
         */
        private final int quickMenuContentType;
        private final int dataFormat;
        private final byte[] dataBytes;

        /**
         * containerId becomes the range start and sortOrder the range end, which getContainerId
         * and getSortOrder read back.
         */
        public EntityRecord(long id, long containerId, int isContainer, int entityType, String uniqueId, long sortOrder,
                            String title, String subtitle, int quickMenuContentType, int dataFormat, byte[] dataBytes) {
            super(id, containerId, sortOrder);
            this.isContainer = isContainer;
            this.entityType = entityType;
            this.uniqueId = uniqueId;
            this.title = title;
            this.subtitle = subtitle;
            this.quickMenuContentType = quickMenuContentType;
            this.dataFormat = dataFormat;
            this.dataBytes = dataBytes;
        }

        public long getContainerId() { return getStart(); }
        public long getSortOrder() { return getEnd(); }
        public int isContainer() { return isContainer; }
        public int getQuickMenuContentType() { return quickMenuContentType; }
        public byte[] getDataBytes() { return dataBytes; }
    }

    @Override
    public String getTableName() {
        return "localEntity";
    }

    @Override
    public Entity fromCursor(Cursor c) {
        // Column names differ from field names: serverEntity* columns feed isContainer, entityType
        // and uniqueId, and numItems feeds quickMenuContentType.
        return new EntityRecord(getLong(c, "_id"), getLong(c, "localContainerId"), getInt(c, "serverEntityIsContainer"),
                getInt(c, "serverEntityType"), getString(c, "serverEntityUniqueId"), getLong(c, "sortOrder"),
                getString(c, "title"), getString(c, "subtitle"), getInt(c, "numItems"), getInt(c, "dataFormat"),
                getBlob(c, "dataBytes"));
    }

    @Override
    public ContentValues toValues(Entity o) {
        // Any Entity other than an EntityRecord fails here with a ClassCastException.
        EntityRecord r = (EntityRecord) o;
        ContentValues values = new ContentValues();
        // _id is never put, so an insert takes its id from the database and an update keeps the
        // row's id.
        values.put("localContainerId", r.getContainerId());
        values.put("serverEntityIsContainer", r.isContainer);
        values.put("serverEntityType", r.entityType);
        // A null uniqueId is stored as "", the same value byUniqueId searches for on null, so a
        // record saved with null is found by a null lookup.
        values.put("serverEntityUniqueId", r.uniqueId == null ? "" : r.uniqueId);
        values.put("sortOrder", r.getSortOrder());
        values.put("title", r.title == null ? "" : r.title);
        // Unlike title, a null subtitle is stored as null.
        values.put("subtitle", r.subtitle);
        values.put("numItems", r.quickMenuContentType);
        values.put("dataFormat", r.dataFormat);
        values.put("dataBytes", r.dataBytes);
        return values;
    }

    @Override
    public EntityRecord findById(long id) throws DaoException {
        // Narrows the inherited result so callers get an EntityRecord without casting.
        return (EntityRecord) super.findById(id);
    }

    private static Selection byUniqueId(long containerId, String uniqueId) {
        // Both values are bound as strings, so containerId 12 and uniqueId null give the arguments
        // "12" and "".
        return new Selection("localContainerId = ? AND serverEntityUniqueId = ?",
                new String[]{String.valueOf(containerId), uniqueId == null ? "" : uniqueId});
    }

    public long countByUniqueId(long containerId, String uniqueId) throws DaoException {
        return count(byUniqueId(containerId, uniqueId));
    }

    public int deleteByUniqueId(long containerId, String uniqueId) throws DaoException {
        // Returns what delete2 returns for the match, which may cover several rows if a unique id
        // repeats within the container.
        return delete2(byUniqueId(containerId, uniqueId));
    }

    /** Null isContainer or entityType leaves that column unfiltered. */
    private static Selection byContainer(long containerId, Boolean isContainer, Integer entityType) {
        // Each optional filter appends a clause and its argument in the same order. Example:
        // containerId 7, isContainer true, entityType null gives "localContainerId = ? AND
        // serverEntityIsContainer = ?" with ["7", "1"].
        StringBuilder where = new StringBuilder("localContainerId = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(containerId));
        if (isContainer != null) {
            where.append(" AND serverEntityIsContainer = ?");
            args.add(isContainer ? "1" : "0");
        }
        if (entityType != null) {
            where.append(" AND serverEntityType = ?");
            args.add(String.valueOf(entityType));
        }
        return new Selection(where.toString(), args.toArray(new String[0]));
    }

    public long countEntities(long containerId, Boolean isContainer, Integer entityType) throws DaoException {
        return count(byContainer(containerId, isContainer, entityType));
    }

    /** One page of the container's entities in sort order; descending reverses it. */
    public PageResult queryEntitiesSorted(long containerId, int offset, int limit, boolean descending,
                                          Boolean isContainer, Integer entityType) throws DaoException {
        // _id breaks ties between equal sort orders and stays ascending even when descending is
        // true, so pages are stable.
        return query2(byContainer(containerId, isContainer, entityType), offset, limit,
                "sortOrder" + (descending ? " DESC" : "") + ", _id");
    }

    public void updateEntitySortOrder(long id, long sortOrder) throws DaoException {
        try {
            ContentValues values = new ContentValues();
            values.put("sortOrder", sortOrder);
            // Only sortOrder changes. An id matching no row changes nothing and raises no error,
            // because the update count is discarded.
            getHelper().getWritableDatabase().update(getTableName(), values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            // Any failure, including from opening the database, reaches callers as a DaoException.
            throw new DaoException(e);
        }
    }

    /** Moves every entity of the container at or after from up by delta, opening a gap there. */
    public void shiftSortOrders(long containerId, long from, long delta) throws DaoException {
        try {
            // Rows before from are untouched. Example: sort orders 0, 1, 2, 3 with from 2 and
            // delta 1 become 0, 1, 3, 4, leaving 2 free. A negative delta moves them down instead.
            getHelper().getWritableDatabase().execSQL("UPDATE localEntity SET sortOrder = sortOrder + ?"
                    + " WHERE localContainerId = ? AND sortOrder >= ?", new Object[]{delta, containerId, from});
        } catch (Exception e) {
            throw new DaoException(e);
        }
    }

    /** Replaces the row itemId with the given record, which keeps its id. */
    public void deleteEntity(long itemId, EntityRecord replacement) throws DaoException {
        // All columns of row itemId are overwritten from toValues, and the id itself is not
        // written, so the row stays at itemId whatever id the replacement carries.
        update2(replacement, new Selection("_id = ?", new String[]{String.valueOf(itemId)}));
    }
}
