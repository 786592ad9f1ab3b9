/*
 * Maps rows of localContainerChildContainer to ChildRecord objects and back, storing the parent id
 * in the record's start and the sort order in its end. The BaseDao hooks getTableName, fromCursor
 * and toValues are inverses of each other over the same three columns. findByParentAndChild looks
 * up one link through query2. shiftSortOrders and updateSortOrder change sort orders with direct
 * SQL, without loading records, so a caller can open a slot among a parent's children and then
 * place a link into it.
 */
package app.localdb;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import app.database.BaseDao;
import app.database.DaoException;
import app.database.DatabaseHelper;
import app.database.Entity;
import app.database.RangedEntity;

/** Rows of localContainerChildContainer: a parent container, a child container and its sort order. */
public class LocalContainerChildDao extends BaseDao {

    public LocalContainerChildDao(DatabaseHelper helper) {
        super(helper);
    }

    /** Start is the parent container id, end the sort order. */
    public static class ChildRecord extends RangedEntity {
        /**
         * The child id is kept here rather than in RangedEntity, so toValues reads this field
         * directly.
         */
        private final long childId;

        public ChildRecord(long id, long parentId, long childId, long sortOrder) {
            super(id, parentId, sortOrder);
            this.childId = childId;
        }
    }

    @Override
    public String getTableName() {
        return "localContainerChildContainer";
    }

    @Override
    public Entity fromCursor(Cursor c) {
        // Column order matches the constructor: id, then parent (start), child, then sort order
        // (end).
        return new ChildRecord(getLong(c, "_id"), getLong(c, "localContainerParentId"),
                getLong(c, "localContainerChildId"), getLong(c, "sortOrder"));
    }

    @Override
    public ContentValues toValues(Entity o) {
        // Any Entity that is not a ChildRecord fails this cast with a ClassCastException.
        ChildRecord r = (ChildRecord) o;
        ContentValues values = new ContentValues();
        values.put("localContainerParentId", r.getStart());
        values.put("localContainerChildId", r.childId);
        values.put("sortOrder", r.getEnd());
        return values;
    }

    public ChildRecord findByParentAndChild(long parentId, long childId) throws DaoException {
        List items = query2(new Selection("localContainerParentId = ? AND localContainerChildId = ?",
                new String[]{String.valueOf(parentId), String.valueOf(childId)}), 0, 1, null).getItems();
        // With no matching row the result is null; if several rows match, only the first item of
        // the returned list is used.
        return items.isEmpty() ? null : (ChildRecord) items.get(0);
    }

    /** Moves every child link of the parent at or after from up by delta, opening a gap there. */
    public void shiftSortOrders(long parentId, long from, long delta) throws DaoException {
        try {
            // Example: children with sort orders 0, 1 and 2, shifted from 1 by 1, become 0, 2 and
            // 3, leaving 1 free. A negative delta moves them down instead. Parameters are bound as
            // Object[], not concatenated into the SQL.
            getHelper().getWritableDatabase().execSQL("UPDATE localContainerChildContainer SET sortOrder = sortOrder + ?"
                    + " WHERE localContainerParentId = ? AND sortOrder >= ?", new Object[]{delta, parentId, from});
        } catch (Exception e) {
            // Every failure, including a closed or unwritable database, reaches callers only as
            // DaoException.
            throw new DaoException(e);
        }
    }

    public void updateSortOrder(long id, long sortOrder) throws DaoException {
        try {
            ContentValues values = new ContentValues();
            values.put("sortOrder", sortOrder);
            // Matches by _id alone, and an id with no row changes nothing and throws nothing.
            getHelper().getWritableDatabase().update(getTableName(), values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            throw new DaoException(e);
        }
    }
}
