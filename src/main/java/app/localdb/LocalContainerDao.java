/*
 * Data access for localContainer rows as immutable ContainerRecord values. It also has two queries
 * over the parent and child link table. Lookups by id or by device and type go through the
 * inherited query2 and findById. The join in queryChildren and the single-column updates call the
 * database directly and wrap any failure in a DaoException. Titles and art URIs can be changed one
 * column at a time without rewriting the rest of the row.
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

/**
 * Rows of the localContainer table (playlists, favourites, stations, My Streams), and their links
 * through localContainerChildContainer.
 */
public class LocalContainerDao extends BaseDao {

    public LocalContainerDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * All fields are final; a changed row means a new record read back from the database.
     */
    public static class ContainerRecord extends Entity {
        private final String deviceId;
        private final int entityType;
        private final String title;
        private final String artUri;

        public ContainerRecord(long id, String deviceId, int entityType, String title, String artUri) {
            super(id);
            this.deviceId = deviceId;
            this.entityType = entityType;
            this.title = title;
            this.artUri = artUri;
        }

        public String getDeviceId() { return deviceId; }
        public int getEntityType() { return entityType; }
        public String getTitle() { return title; }
        public String getArtUri() { return artUri; }
    }

    @Override
    public String getTableName() {
        return "localContainer";
    }

    @Override
    public Entity fromCursor(Cursor c) {
        return new ContainerRecord(getLong(c, "_id"), getString(c, "deviceId"), getInt(c, "entityType"),
                getString(c, "title"), getString(c, "artUri"));
    }

    @Override
    public ContentValues toValues(Entity o) {
        // _id is not written, so these values describe only the row's contents.
        ContainerRecord r = (ContainerRecord) o;
        ContentValues values = new ContentValues();
        values.put("deviceId", r.deviceId);
        values.put("entityType", r.entityType);
        values.put("title", r.title);
        values.put("artUri", r.artUri);
        return values;
    }

    @Override
    public ContainerRecord findById(long id) throws DaoException {
        // The covariant return saves callers a cast.
        return (ContainerRecord) super.findById(id);
    }

    public List queryByDeviceAndType(String deviceId, int entityType) throws DaoException {
        // Both device id and type must match exactly, with the type bound as a string, and rows
        // come back ordered by _id.
        return query2(new Selection("deviceId = ? AND entityType = ?", new String[]{deviceId, String.valueOf(entityType)}),
                0, Integer.MAX_VALUE, "_id").getItems();
    }

    /** The child containers of parentId in their sort order; descending reverses it. */
    public List<ContainerRecord> queryChildren(long parentId, boolean descending) throws DaoException {
        // Only the parent id is bound; descending just appends DESC. parentId 7 with descending
        // true runs "... WHERE localContainerParentId = ? ORDER BY sortOrder DESC" with "7".
        // Selecting localContainer.* keeps the link table's own _id out of the row, so fromCursor
        // reads the container's _id. Rows with equal sortOrder have no set order.
        try (Cursor c = getHelper().getReadableDatabase().rawQuery("SELECT localContainer.* FROM localContainer"
                + " JOIN localContainerChildContainer ON localContainerChildId = localContainer._id"
                + " WHERE localContainerParentId = ? ORDER BY sortOrder" + (descending ? " DESC" : ""),
                new String[]{String.valueOf(parentId)})) {
            List<ContainerRecord> items = new ArrayList<>();
            // A parent with no children gives an empty list, not null.
            while (c.moveToNext()) {
                items.add((ContainerRecord) fromCursor(c));
            }
            return items;
        } catch (Exception e) {
            // Failures in the query and in fromCursor alike arrive as a DaoException.
            throw new DaoException(e);
        }
    }

    /** The containers that hold childId. */
    public List<ContainerRecord> queryParents(long childId) throws DaoException {
        // IN tests membership, so a parent that links the same child twice appears once. Results
        // are ordered by _id.
        return query2(new Selection("_id IN (SELECT localContainerParentId FROM localContainerChildContainer"
                + " WHERE localContainerChildId = ?)", new String[]{String.valueOf(childId)}), 0, Integer.MAX_VALUE, "_id").getItems();
    }

    /**
     * Changes only the title; the other columns are left as they are.
     */
    public void updateTitle(long id, String title) throws DaoException {
        ContentValues values = new ContentValues();
        values.put("title", title);
        update(id, values);
    }

    public void updateArtUri(long id, String artUri) throws DaoException {
        ContentValues values = new ContentValues();
        values.put("artUri", artUri);
        update(id, values);
    }

    /**
     * An id with no row updates nothing and raises nothing; any exception becomes a DaoException.
     */
    private void update(long id, ContentValues values) throws DaoException {
        try {
            getHelper().getWritableDatabase().update(getTableName(), values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            throw new DaoException(e);
        }
    }
}
