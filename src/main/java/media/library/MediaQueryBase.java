/*
 * Runs paged MediaStore queries and maps each row to a listing through a CursorMapper.
 * runQueryDispatch picks a shuffled path, which reads one row per position chosen by a
 * SeededRandom, or an unshuffled path. The unshuffled path pages through queryCursor, counts the
 * full list with countRows when a page is full, and on the first page of a large list attaches
 * position labels. Position labels record the row positions where the first character of the sort
 * value (or the day, for date_added) changes. They are built in windows of up to 1000 rows, kept
 * in a three-entry memory cache and a file cache keyed by the query, and treated as stale when the
 * stored row count no longer matches.
 */
package media.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ContentApplication;
import app.cursor2.CursorReader;
import app.provider.ProviderException;
import app.media2.ContainerItem;
import app.media2.DeviceLookup;
import app.media3.MediaLibraryProvider.QueryOptions;
import app.media.Listing;
import app.media.Browsable.BrowseType;
import org.apache.commons.io.FilenameUtils;
import java.io.ByteArrayOutputStream;
import paging.cursor.RowData;
import paging.cursor.SerializableRowIndex;
import app.error.BrowseResponse.BrowseResult;
import app.util.AndroidUtils;
import app.util.IoUtils;
import app.util.Logger2;
import app.util.SeededRandom;
import app.util.SignatureHasher;
import app.httpserver.MediaStreamServlet;
import app.util.StringUtils;
import app.util.ThreadUtils;

//Contains MediaStore helper code and query API implementations
public abstract class MediaQueryBase {
    /**
     * Gates verbose logging and debug assertions, and also lowers the background-labelling cutoff
     * from 10000 rows to 1000.
     */
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();
    private static final String logTag = "f";

    /**
     * Carries the sort columns and direction; queryCursor turns them into an ORDER BY string below
     * API 30 and into sort query arguments from API 30 on.
     */
    protected static class SortOptions {
        private final String[] keys;
        private final boolean isAscending;

        public SortOptions(String[] keys, boolean isAscending) {
            this.keys = keys;
            this.isAscending = isAscending;
        }
        public SortOptions(String[] keys) {
            this(keys, true);
        }
        public String[] keys() {
            return keys;
        }
        public boolean isAscending() {
            return isAscending;
        }
        /**
         * Empty keys give null, meaning no ORDER BY. Otherwise " desc" is appended once at the
         * end, e.g. {"composer","title"} descending gives "composer,title desc".
         */
        public String toOrderClause() {
            if (keys.length == 0) {
                return null;
            } else {
                String str = StringUtils.joinStrings(",", keys);
                if (!isAscending) {
                    str += " desc";
                }
                return str;
            }
        }
    }

    /**
     * Holds at most three label indexes, keyed by the URL-encoded query key; it is read here and
     * filled both on the calling thread and by background builds.
     */
    private final LruCache positionCache = new LruCache(3);

    /**
     * Returns the position labels of a query, from the memory cache, the file cache,
     * or built from MediaStore (in the background for large lists).
     */
    private SerializableRowIndex getPositionLabels(MediaStoreProvider msp, Uri baseQueryUri,
                                     String[] projection, String selection, String[] selectionArgs, SortOptions sortOpts,
                                     int totalRowsInCursor, boolean hasDistinctFlag) {
        // Labels are supported only for a null projection or a single-column distinct projection;
        // any other shape asserts and yields no labels.
        if (projection != null && (projection.length != 1 || !hasDistinctFlag)) {
            ContentApplication.assertFail();
            return null;
        }
        if (sortOpts == null) {
            ContentApplication.assertFail();
            return null;
        }
        //the row count serves as the hash of the list
        String listHash = "" + totalRowsInCursor;

        // The key joins the URI, selection, selection arguments and sort keys, plus ",desc" for
        // descending order, so the same query in the other direction gets its own entry.
        String queryKey = baseQueryUri.toString() + "-" +
                selection + "-" +
                StringUtils.joinStrings(",", selectionArgs) + "-" +
                StringUtils.joinStrings(",", sortOpts.keys());
        if (!sortOpts.isAscending()) {
            queryKey += ",desc";
        }

        boolean verboseLoggingOn = debugEnabled;
        if (verboseLoggingOn) {
            Logger2.info("POSITION_LABELS", "queryKey=" + queryKey);
        }

        // URL-encoding lets the key also serve as the cache file name.
        String lruCacheKey = IoUtils.urlEncode(queryKey);
        if (verboseLoggingOn) {
            Logger2.info("POSITION_LABELS", "lruCacheKey=" + lruCacheKey + ", length=" + lruCacheKey.length());
        }
        SerializableRowIndex positionLabels = (SerializableRowIndex) positionCache.get(lruCacheKey);
        if (positionLabels != null) {
            if (verboseLoggingOn) {
                Logger2.info("POSITION_LABELS", "Loaded positionLabels object from lruCache");
            }

            // The index name holds the row count it was built for, so a cached index for 5000 rows
            // is discarded once the query returns 5001.
            if (positionLabels.getName().equals(listHash)) {
                if (verboseLoggingOn) {
                    Logger2.info("POSITION_LABELS", "LruCache Hit");
                }

                return positionLabels;
            } else {
                if (verboseLoggingOn) {
                    Logger2.info("POSITION_LABELS", "... listHash is different");
                }
                positionLabels = null;
            }
        }

        if (verboseLoggingOn) {
            Logger2.info("POSITION_LABELS", "LruCache Miss");
        }

        String md5Fname = null;
        // Keys longer than 127 characters are replaced by the MD5 hex of their bytes for the file
        // name only; the memory cache still uses the full key.
        if (lruCacheKey.length() > 127) {
            if (verboseLoggingOn) {
                Logger2.info(logTag, "POSITION_LABELS: fname too long to create position labels");
            }
            byte[] fnameBytes = lruCacheKey.getBytes();
            md5Fname = SignatureHasher.getInstance().md5Hex(fnameBytes);
            if (verboseLoggingOn) {
                Logger2.info(logTag, "POSITION_LABELS: md5Fname=" + md5Fname);
            }
            // Without a usable file name there is nowhere to cache, so the call gives up and the
            // page is served without labels.
            if (md5Fname == null || md5Fname.isEmpty()) {
                Logger2.error(logTag, "POSITION_LABELS: failed to create md5");
                ContentApplication.assertFail();
                return null;
            }
        }

        String fname = md5Fname != null ? md5Fname: lruCacheKey;
        String cacheKey = "mspdposlabels";

        //load file from disk if its there
        byte[] byts = AndroidUtils.readCacheFile(
                ContentApplication.getAppContext(), cacheKey, fname, 100000L);
        // The file is looked up under the "mspdposlabels" cache folder with the same name the
        // builder writes to.
        if (byts != null) {
            positionLabels = SerializableRowIndex.fromBytes(byts);
            if (positionLabels != null) {
                if (verboseLoggingOn) {
                    Logger2.info("POSITION_LABELS", "Loaded PositionLabels object from File Cache");
                }

                if (positionLabels.getName().equals(listHash)) {
                    if (verboseLoggingOn) {
                        Logger2.info("POSITION_LABELS", "File Cache Hit");
                    }

                    //Cache hit.  Add to lruCache.
                    positionCache.put(lruCacheKey, positionLabels);
                    // A file hit has just been copied into the memory cache, so the next call
                    // skips the disk read.
                    return positionLabels;
                } else {
                    if (verboseLoggingOn) {
                        Logger2.info("POSITION_LABELS", "... listHash is different");
                    }
                    positionLabels = null;
                }
            }
        }

        if (verboseLoggingOn) {
            Logger2.info("POSITION_LABELS", "File Cache Miss");
        }

        // These copies give the background Runnable fixed values to capture.
        final String finalListHash = listHash;
        final String finalLruCacheKey = lruCacheKey;
        final int finalTotalRowsInCursor = totalRowsInCursor;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                buildAndCacheLabels(msp, baseQueryUri, projection, selection, selectionArgs, sortOpts, hasDistinctFlag, finalTotalRowsInCursor, finalListHash,
                    "mspdposlabels", fname, finalLruCacheKey);
            }
        };

        // Above the cutoff the build runs in the background and this call returns null, so the
        // current page has no labels; a later request finds them in the cache once the build
        // finishes.
        int createLabelsWaitCutoff = debugEnabled ? 1000 : 10000;
        //remove the outdated cache file before the labels are built again
        Context cntx = ContentApplication.getAppContext();
        // Deleting first matters because buildAndCacheLabels writes only when no file exists;
        // otherwise a stale file would never be replaced.
        AndroidUtils.deleteCacheFile(cntx, cacheKey, fname);

        //large lists are labelled in the background and served from the cache next time
        if (totalRowsInCursor > createLabelsWaitCutoff) {
            ThreadUtils.executeBackground(r);
        } else {
            positionLabels = buildAndCacheLabels(msp, baseQueryUri, projection, selection, selectionArgs, sortOpts, hasDistinctFlag, totalRowsInCursor, listHash,
                    "mspdposlabels", fname, lruCacheKey);
        }
        return positionLabels;
    }

    /**
     * Runs an unsorted query with the same URI, projection and selection (plus distinct=1 when
     * asked) and returns the cursor's row count, or -1 if the resolver returns no cursor. A
     * SecurityException is rethrown as a ProviderException.
     */
    public static int countRows(ContentResolver cs, Uri cursorUri, String[] projection,
                         String selection, String[] selectionArgs, boolean isDistinct) throws ProviderException {
        int totalCount;
        Cursor countCursor;
        try {
            Uri.Builder builder = cursorUri.buildUpon();

            if (isDistinct) {
                builder.appendQueryParameter("distinct", "1");
            }

            countCursor = cs.query(builder.build(), //uri
                    projection, //projection
                    selection,  //where
                    selectionArgs, //whereParameters
                    null //orderclause
            );
            if (countCursor == null) {
                ContentApplication.assertFail();
                return -1;
            }
            totalCount = countCursor.getCount();
            countCursor.close();
            return totalCount;
        } catch (SecurityException ex) {
            throw new ProviderException(ex);
        }
    }

    /**
     * Any exception from label lookup is logged and turned into null, so a labelling failure never
     * stops the page itself from being returned.
     */
    private SerializableRowIndex getPositionLabelsSafely(MediaStoreProvider msp, Uri baseQueryUri, String[] projection, String selection, String[] selectionArgs,
                                                         SortOptions sortOpts, int totalRowsInCursor, boolean hasDistinctFlag) {
        SerializableRowIndex positionLabels = null;
        try {
            positionLabels = getPositionLabels(msp, baseQueryUri, projection, selection, selectionArgs, sortOpts, totalRowsInCursor, hasDistinctFlag);
        } catch (Exception ex) {
            Logger2.error(logTag, "MSPD[323]: " + ex.toString());
        }
        return positionLabels;
    }

    /**
     * Generates position labels for a MediaStore query, reading the rows one window at a time.
     */
    private SerializableRowIndex buildPositionLabels(MediaStoreProvider msp, Uri baseQueryUri, String[] projection, String selection, String[] selectionArgs, SortOptions sortOpts,
                                       boolean hasDistinctFlag, int cursorRowCount, String name) {
        // Windows hold up to 1000 rows; for 2500 rows the loop queries offsets 0, 1000 and 2000,
        // each with a limit of 1000.
        int numToDo = Math.min(1000, cursorRowCount);

        if (sortOpts == null) {
            return null;
        }

        String[] sortKeys = sortOpts.keys();

        if (sortKeys.length < 1) {
            return null;
        }

        //the other column is only used for a distinct query with a single projected column
        String otherColumn = null;
        SparseArray otherColumnIds = null;

        // When the query is not a single-column distinct query, the projection is dropped so
        // fillLabels queries the first sort column itself.
        if (!hasDistinctFlag || projection == null || projection.length != 1) {
            projection = null;
        } else {
            otherColumn = projection[0];
        }

        // When the distinct column is not the first sort column, its integer values are mapped to
        // sort-column strings so that labels can follow the sort order.
        if (otherColumn != null && !TextUtils.equals(otherColumn, sortKeys[0])) {
            otherColumnIds = readSortKeys(msp, baseQueryUri, selection, selectionArgs, otherColumn, sortKeys[0]);
        }

        try {
            SerializableRowIndex index = new SerializableRowIndex(name);

            boolean verboseLoggingOn = debugEnabled;

            int i = 0;
            while (i < cursorRowCount) {
                if (!fillLabels(index, msp, baseQueryUri, projection, selection, selectionArgs, sortOpts, i, numToDo,
                             hasDistinctFlag, otherColumnIds, otherColumn)) {
                    return null;
                }
                // An index still empty after a window is returned at once; this happens when
                // fillLabels cleared it for a column type it cannot label, or when the window had
                // no usable values.
                if (index.getSize() == 0) {
                    return index;
                }
                i += numToDo;
            }

            if (verboseLoggingOn) {
                if (index.getSize() > 72) {
                    ContentApplication.setUserId("Too many puts in positionLabels");
                }
            }

            if (verboseLoggingOn) {
                Logger2.error("POSITION_LABELS", "Created PositionLabels from MediaStore: numPuts=" + index.getSize());
            }

            // The name passed in is the row-count hash that getPositionLabels later compares
            // against.
            return index;
        } catch (Exception ex) {
            // Exceptions are reported through assertFailWithCause and the method falls through to
            // return null.
            ContentApplication.assertFailWithCause(ex);
        }
        return null;
    }

    /**
     * Builds the labels, serializes them into the file cache only if no file exists, clears the
     * provider's cache after a write, and stores the index in the memory cache whether or not the
     * file was written. Returns null on failure; it runs either on the calling thread or from the
     * background Runnable.
     */
    private SerializableRowIndex buildAndCacheLabels(final MediaStoreProvider msp, final Uri baseQueryUri, final String[] projection, final String selection,
                              final String[] selectionArgs, final SortOptions sortOpts, final boolean hasDistinctFlag, final int totalRowsInCursor,
                                                     final String finalListHash, final String cacheKey, final String fname, final String finalLruCacheKey) {

        SerializableRowIndex positionLabels = null;
        try {
            positionLabels = buildPositionLabels(msp, baseQueryUri, projection, selection, selectionArgs, sortOpts, hasDistinctFlag, totalRowsInCursor, finalListHash);
            if (positionLabels != null) {
                if (debugEnabled) {
                    Logger2.info("POSITION_LABELS", "Got labels from MediaStore");
                }

                //write to file cache
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (positionLabels.writeTo(out)) {
                    //an existing cache file is not overwritten
                    if (!AndroidUtils.cacheFileExists(ContentApplication.getAppContext(), cacheKey, fname)) {
                        AndroidUtils.writeCacheFile(ContentApplication.getAppContext(), cacheKey, fname, out.toByteArray());
                        msp.clearCache();
                    } else {
                        Logger2.debug("POSITION_LABELS", "Not writing PL cache file...already exists");
                    }
                }
                positionCache.put(finalLruCacheKey, positionLabels);
            } else {
                Logger2.error("POSITION_LABELS", "Failed to get labels from MediaStore");
            }
        } catch (Exception ex) {
            ContentApplication.assertFailWithCause(ex);
            return null;
        }
        return positionLabels;
    }

    /**
     * Reads the distinct column and the first sort column over the whole selection, unsorted, and
     * maps each integer value of the first to the string of the second. Returns null if there is
     * no cursor, no rows, or the column types are wrong; fillLabels then clears labels for an
     * integer column.
     */
    private SparseArray readSortKeys(MediaStoreProvider msp, Uri baseQueryUri, String selection, String[] selectionArgs, String otherColumn, String sortColumn) {
        SparseArray otherColumnIds = new SparseArray(100);
        String[] proj = new String[2];
        proj[0] = otherColumn;
        proj[1] = sortColumn;
        Context context = msp.getContext();
        ContentResolver cs = context.getContentResolver();
        Cursor otherCursor = cs.query(baseQueryUri, proj, selection, selectionArgs, null);
        if (otherCursor == null) {
            ContentApplication.assertFail();
            return null;
        }
        try {
            if (!otherCursor.moveToFirst()) {
                ContentApplication.assertFail();
                return null;
            }

            int otherColumnIndex = otherCursor.getColumnIndex(otherColumn);
            int otherColumnIndexType = otherCursor.getType(otherColumnIndex);

            // Column types are checked on the first row only; later rows are read with the same
            // accessors.
            if (otherColumnIndexType != Cursor.FIELD_TYPE_INTEGER) {
                ContentApplication.assertFail();
                return null;
            }

            int idColumnIndex = otherCursor.getColumnIndex(sortColumn);
            int idColumnIndexType = otherCursor.getType(idColumnIndex);
            if (idColumnIndexType != Cursor.FIELD_TYPE_STRING) {
                ContentApplication.assertFail();
                return null;
            }

            for (int i = 0; i < otherCursor.getCount(); i++) {
                if (!otherCursor.moveToPosition(i)) {
                    return null;
                }
                // -1 is the missing-value sentinel, so rows with a null or -1 value, or a null
                // sort string, are skipped; a repeated integer keeps the string of its last row.
                int val = CursorReader.getInteger(otherCursor, otherColumnIndex, -1);
                if (val == -1) {
                    continue;
                }
                String s = CursorReader.readString(otherCursor, idColumnIndex, null);
                if (s == null) {
                    continue;
                }
                otherColumnIds.put(val, s);
            }
            return otherColumnIds;
        } finally {
            otherCursor.close();
        }
    }

    /**
     * Unshuffled queries use the given offset. Shuffled ones ignore it and take the generator's
     * next value, so every call advances the generator and the positions depend on call order.
     */
    private int resolveOffset(SeededRandom shuffleIndex, int offset) {
        int offsetFinal;
        if (shuffleIndex == null) { //unshuffled query
            offsetFinal = offset;
        } else {
            offsetFinal = shuffleIndex.next();
        }
        return offsetFinal;
    }


    /**
     * Runs one page of the query. Below API 30, offset and limit go into the URI query, e.g.
     * offset 40 and limit 20 give "limit=40,20", and sorting becomes an ORDER BY string. From API
     * 30, selection, paging and sorting go into a query-argument Bundle. distinct=1 is added to
     * the URI in both cases.
     */
    private Cursor queryCursor(MediaStoreProvider msp, Uri baseQueryUri, String[] projection, String selection, String[] selectionArgs, SortOptions sortOpts, int offset, int limit, boolean hasDistinctFlag) {
        Cursor result;

        Uri.Builder builder = baseQueryUri.buildUpon();

        //below API 30 offset and limit are passed in the query string
        if (Build.VERSION.SDK_INT < 30) {
            // encodedQuery replaces any query already on the base URI, and the distinct parameter
            // is appended after it.
            builder = builder.encodedQuery("limit=" + offset + "," + limit);
        }

        if (hasDistinctFlag) {
            builder.appendQueryParameter("distinct", "1");
        }
        Uri cursorUri = builder.build();

        ContentResolver cs = msp.getContext().getContentResolver();
        if (Build.VERSION.SDK_INT < 30) {
            String orderBy = null;
            if (sortOpts != null) {
                orderBy = sortOpts.toOrderClause();
            }
            result = cs.query(cursorUri, projection, selection, selectionArgs, orderBy);
        } else {
            //from API 30 selection, paging and sorting are passed as query arguments
            Bundle queryArgs = new Bundle();

            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);

            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
            if (sortOpts != null) {
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, sortOpts.keys());
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, sortOpts.isAscending() ? ContentResolver.QUERY_SORT_DIRECTION_ASCENDING : ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            }
            result = cs.query(cursorUri, projection, queryArgs, null);
        }

        // In debug builds this checks that the provider honoured the limit.
        if (debugEnabled && result != null) {
            ContentApplication.checkAssertion(result.getCount() <= limit);
        }
        return result;
    }

    /**
     * Queries one window starting at offset with the query's sort order and puts a label at each
     * absolute position offset+i where the label value changes; e.g. "Adams", "Alkan", "Bach" at
     * offset 0 give {0:"A", 2:"B"}. colVal starts empty in every window, so the first row of each
     * window always gets a label. Returns false only when no query could be made.
     */
    private boolean fillLabels(SerializableRowIndex posLabels, MediaStoreProvider msp, Uri baseQueryUri, String[] projection, String selection, String[] selectionArgs, SortOptions sortOpts,
                               int offset, int windowSize, boolean distinctFlag, SparseArray otherColumnIds, String otherColumn) {
        if (sortOpts == null) {
            return false;
        }
        String[] sortObj = sortOpts.keys();
        if (sortObj.length < 1) {
            ContentApplication.assertFail();
            return false;
        }
        String[] proj;
        String groupingColumn;
        // In a single-column distinct query, labels follow the projected column, which may differ
        // from the sort column.
        if (projection != null && otherColumn != null) { //distinct request passed in with a projection list of length 1
            proj = projection;
            groupingColumn = otherColumn;
        } else { //labels are based on the first sort column
            proj = new String[1];
            proj[0] = sortObj[0];
            groupingColumn = proj[0];
        }
        Cursor posCursor = queryCursor(msp, baseQueryUri, proj, selection, selectionArgs, sortOpts, offset, windowSize, distinctFlag);

        if (posCursor == null) {
            ContentApplication.assertFail();
            return false;
        }

        try {

            if (debugEnabled) {
                Logger2.error(logTag, "  cursor.getCount()=" + posCursor.getCount());
                boolean cond = posCursor.getCount() <= windowSize;
                ContentApplication.checkAssertion(cond);
            }

            if (posCursor.moveToFirst()) {
                int idIndex = posCursor.getColumnIndex(groupingColumn);
                int idIndexType = posCursor.getType(idIndex);
                // The column type is taken from the first row of the window. String columns and an
                // integer date_added column are labelled directly; other integer columns need the
                // map from readSortKeys, and any other type clears the index.
                boolean isDateAdditionMode = idIndexType == Cursor.FIELD_TYPE_INTEGER
                        && MediaStore.Audio.Media.DATE_ADDED.equals(groupingColumn);
                String colVal = "";
                if (idIndexType != Cursor.FIELD_TYPE_STRING && !isDateAdditionMode) {
                    if (idIndexType == Cursor.FIELD_TYPE_INTEGER && otherColumnIds != null) {
                        //integer values are looked up in the sort column values read beforehand
                        for (int i = 0; i < posCursor.getCount(); i++) {
                            // The integer read here is looked up in the map, and the first
                            // character of the mapped sort string becomes the label.
                            posCursor.moveToPosition(i);
                            int id = CursorReader.getInteger(posCursor, idIndex, -1);
                            if (id == -1) {
                                ContentApplication.assertFail();
                            } else {
                                String keyVal = (String) otherColumnIds.get(id);
                                if (keyVal != null && keyVal.length() > 0) {
                                    String titlePos = keyVal.substring(0, 1);
                                    if (!titlePos.equals(colVal)) {
                                        posLabels.put(offset + i, titlePos);
                                        colVal = titlePos;
                                    }
                                }
                            }
                        }
                    } else {
                        // Clearing also drops labels from earlier windows, and buildPositionLabels
                        // then returns the empty index.
                        posLabels.clear();
                    }
                } else {
                    DateFormat sdf = null;
                    for (int i = 0; i < posCursor.getCount(); i++) {
                        posCursor.moveToPosition(i);
                        String keyVal;
                        if (isDateAdditionMode) {
                            //date_added is in seconds, rows are labelled by day
                            int dateInt = CursorReader.getInteger(posCursor, idIndex, -1);
                            // date_added is in seconds and is multiplied by 1000 for Date; 86400
                            // becomes 1970-01-02 in a UTC time zone, formatted in the device's
                            // default time zone. Zero, negative and missing values get no label.
                            if (dateInt > 0) {
                                if (sdf == null) {
                                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                                }
                                keyVal = sdf.format(new Date(dateInt * 1000L));
                            } else {
                                keyVal = null;
                            }
                        } else {
                            keyVal = posCursor.getString(idIndex);
                        }
                        if (keyVal != null && keyVal.length() > 0) {
                            if (!isDateAdditionMode) {
                                // Values other than dates are cut to their first character and
                                // compared case-sensitively, so "a" and "A" start separate labels.
                                keyVal = keyVal.substring(0, 1);
                            }
                            if (!keyVal.equals(colVal)) {
                                posLabels.put(offset + i, keyVal);
                                colVal = keyVal;
                            }
                        }
                    }
                }
            }
        } finally {
            posCursor.close();
        }
        // An empty window also counts as success; it adds nothing to the index.
        return true;
    }

    /********MEDIA STORE/PROXY SPECIFIC CODE***********/

    /**
     * Generates a media serving Uri for the ContentProvider
     *
     * @param baseUri    The folder path to be prepended onto Uri
     * @param index      row id, 0 to identify the media by its file path
     * @param filePath   file path of the media (can be null)
     * @param remoteId   extension used when none can be taken from the file path
     * @param mimeType   mime type (can pass null if doesn't exist)
     * @return Uri
     */
    protected Uri buildMediaUri(MediaStoreProvider msp, String baseUri, long index,
                                String userId, String filePath, String remoteId, String mimeType) {
        // The host is the provider's proxy URL. The extension comes from the file path, and when
        // the path has none, remoteId is used in its place.
        String host = MediaStoreProvider.getProxyUrl();
        String ext = null;
        if (filePath != null) {
            ext = FilenameUtils.getExtension(filePath);
        }

        //no extension in the file path, so use the given one
        if (TextUtils.isEmpty(ext)) {
            ext = remoteId;
        }

        // Without an extension the path is msp/baseUri/id/userId; with one, a final "index.ext"
        // segment is added, e.g. baseUri "audio", index 42, userId "u", ext "mp3" gives
        // msp/audio/42/u/42.mp3. For index 0 with a file path, the Base64 of allowSource(filePath)
        // replaces the id segment.
        String path = null;
        if (ext == null || TextUtils.isEmpty(ext)) {
            if (index == 0 && filePath != null) {
                 path = String.format("%s/%s/%s/%s", "msp", baseUri, StringUtils.encodeBase64String(MediaStreamServlet.allowSource(filePath)), userId);
            } else {
                path = String.format("%s/%s/%d/%s", "msp", baseUri, index, userId);
            }
        }
        else {
            if (index == 0 && filePath != null) {
                 path = String.format("%s/%s/%s/%s/%d.%s", "msp", baseUri, StringUtils.encodeBase64String(MediaStreamServlet.allowSource(filePath)), userId, index, ext);
            } else {
                path = String.format("%s/%s/%d/%s/%d.%s", "msp", baseUri, index, userId, index, ext);
            }
        }
        Uri.Builder b =  new Uri.Builder().scheme(MediaStoreProvider.scheme).encodedAuthority(host).appendEncodedPath(path);

        // The MIME type is sent Base64-encoded in the "mt" query parameter.
        if(mimeType != null) {
            b = b.appendQueryParameter("mt", StringUtils.encodeBase64String(mimeType));
        }
        return b.build();
    }
    /**
     * Same as runQueryDispatch with the distinct flag off.
     */
    protected BrowseResult runQuery(MediaStoreProvider msp, Uri cursorUri, String[] projection, String where, String[] selectionArgs,
                                                   SortOptions sortOpts, int offset, int limit, boolean shuffled, QueryOptions queryOpts, CursorMapper cursorMapper) throws ProviderException {
        return runQueryDispatch(msp, cursorUri, projection,
                where, selectionArgs, sortOpts, offset, limit, shuffled,
                false, queryOpts, cursorMapper);
    }

    /**
     * Only the unshuffled path uses sortOpts; shuffled reads are unsorted.
     */
    protected BrowseResult runQueryDispatch(MediaStoreProvider msp, Uri cursorUri, String[] projection, String where, String[] selectionArgs,
                                                   SortOptions sortOpts, int offset, int limit, boolean shuffled, boolean hasDistinctFlag, QueryOptions queryOpts, CursorMapper cursorMapper) throws ProviderException {
        if (shuffled) {
            return runShuffledQuery2(msp, cursorUri, projection, where, selectionArgs, offset, limit, hasDistinctFlag, queryOpts, cursorMapper);
        } else {
            return runUnshuffledQuery2(msp, cursorUri, projection, where, selectionArgs, sortOpts, offset, limit, hasDistinctFlag, queryOpts, cursorMapper);
        }
    }

    //Returns up to limit rows, each read by its own unshuffled query at a shuffled position
    protected BrowseResult runShuffledQuery2(MediaStoreProvider msp, Uri baseQueryUri, String[] projection, String where, String[] selectionArgs,
                                                                        int offset, int limit, boolean hasDistinctFlag, QueryOptions queryOpts, CursorMapper cursorMapper) throws ProviderException {
        // Fills a page of exactly limit rows. queryOpts.offset is used as the known total; when it
        // is negative the rows are counted. queryOpts.filter supplies an existing generator, and a
        // new one is seeded with the total when there is none and the total is positive. With no
        // generator, positions fall back to offset+i.
        if (debugEnabled) Logger2.info(logTag, "  runShuffledQuery(): offset=" + offset + ", limit=" + limit);

        if (queryOpts == null) {
            Logger2.error(logTag, "Could not get QueryOptions, returning nothing");
            ContentApplication.assertFail();
            return new BrowseResult(new RowData[0], 0);
        }

        int total = queryOpts.offset;
        if (total < 0) {
            ContentResolver cs = msp.getContext().getContentResolver();
            total = countRows(cs, baseQueryUri, projection, where, selectionArgs, hasDistinctFlag);
            if (total < 0) {
                return new BrowseResult("Error getting count");
            }
        }

        SeededRandom shuffleIndex = queryOpts.filter;
        if (shuffleIndex == null && total > 0) {
            shuffleIndex = new SeededRandom(total);
        }
        RowData[] result = new RowData[limit];
        for (int i = 0; i < limit; i++) {
            int ix = resolveOffset(shuffleIndex, offset + i);

            // Each position is a separate unsorted single-row query; because queryOpts is null
            // here and limit is 1, each non-empty result also runs countRows inside the unshuffled
            // path.
            BrowseResult itemSet = runUnshuffledQuery2(msp, baseQueryUri, projection, where, selectionArgs, null, ix, 1, hasDistinctFlag, null, cursorMapper);
            if (itemSet.hasError()) {
                return itemSet;
            }

            int countCheck = itemSet.requireValue();
            // When a single-row query reports a larger value than the current total, the total is
            // raised to it.
            if (countCheck > total) {
                total = countCheck;
            }
            RowData[] sr = itemSet.getItems();
            if (sr.length <= 0 || sr[0] == null) { //placeholder row for a missing item
                // A missing row becomes a "???" placeholder container, so the page always has
                // limit entries.
                RowData vles = new RowData(1);
                vles.setValue(0,
                        new ContainerItem(DeviceLookup.of("UNKNOWN", "???"), BrowseType.NONE, "???", 1, "?"));
                sr = new RowData[1];
                sr[0] = vles;
            }
            RowData rd = sr[0];
            result[i] = rd;
        }
        BrowseResult lm = new BrowseResult(result, total);
        // The generator, with its advanced state, is attached to the result through setTarget.
        lm.setTarget(shuffleIndex);
        return lm;
    }

    //Queries MediaStore and maps each row to a RowData; position labels are added for large lists on the first page
    protected BrowseResult runUnshuffledQuery2(MediaStoreProvider msp, Uri baseQueryUri, String[] projection, String where, String[] selectionArgs,
                                               SortOptions sortOpts, int offset, int limit, boolean hasDistinctFlag, QueryOptions queryOpts, CursorMapper cursorMapper) throws ProviderException {
        // Maps every row of one page through cursorMapper, each listing wrapped in a one-value
        // RowData. The total is worked out from the page size and offset or by a count query, and
        // the result may carry position labels.
        boolean verboseLoggingOn = debugEnabled;
        if (verboseLoggingOn) {
            Logger2.info(logTag, "  runUnshuffledQuery(): offset=" + offset + ", limit=" + limit);
        }
        Cursor cursor;
        try {
            cursor = queryCursor(msp, baseQueryUri, projection, where, selectionArgs, sortOpts, offset, limit, hasDistinctFlag);
        } catch (SecurityException ex) {
            throw new ProviderException(ex);
        }
        if (cursor == null) {
            return new BrowseResult("Null cursor");
        }
        // Starts as the page size; a full page triggers a real count and a short page ends the list.
        int totalCount = cursor.getCount();
        if (verboseLoggingOn) {
            Logger2.info(logTag, "  cursor.getCount()=" + cursor.getCount());
        }
        boolean hasRows = cursor.moveToFirst();
        SerializableRowIndex positionLabels = null;
        RowData[] rows;
        if (hasRows) {
            Object columns = cursorMapper.readColumns(cursor);
            rows = new RowData[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Listing listing = cursorMapper.mapRow(msp, cursor, columns);
                RowData row = new RowData(1);
                row.setValue(0, listing);
                rows[i] = row;
            }
            //a full page may have more rows behind it
            if (totalCount >= limit && (queryOpts == null || !queryOpts.isDirty)) {
                // The count query runs only when queryOpts is null or not dirty; with isDirty set,
                // a full page keeps totalCount at the page size. A short page ends the list, e.g.
                // offset 100, limit 50 and 20 rows give a total of 120.
                totalCount = countRows(msp.getContext().getContentResolver(), baseQueryUri, projection, where, selectionArgs, hasDistinctFlag);
            } else if (totalCount < limit) {
                //a short page is the last one, so the list ends after it
                totalCount += offset;
            }
            if (debugEnabled) {
                Logger2.info(logTag, "  totalCount=" + totalCount);
            }
            // Labels are built only when the total exceeds queryOpts.limit, and only for the first
            // page; asking for them at a non-zero offset asserts instead.
            if (queryOpts != null && totalCount > queryOpts.limit) {
                if (offset != 0) {
                    ContentApplication.assertFail();
                } else {
                    try {
                        positionLabels = getPositionLabelsSafely(msp, baseQueryUri, projection, where, selectionArgs, sortOpts, totalCount, hasDistinctFlag);
                    } catch (Exception ex) {
                        ContentApplication.assertFailWithCause(ex);
                    }
                }
            }
        } else {
            // An empty page reports a total of 0 whatever the offset.
            rows = new RowData[0];
            totalCount = 0;
        }
        if (debugEnabled) {
            Logger2.info(logTag, "  totalCount=" + totalCount);
        }
        cursor.close();
        // A failed count (-1) discards the mapped rows and returns an error result; the cursor is
        // already closed by this point.
        if (totalCount < 0) {
            return new BrowseResult("Error getting count");
        }
        BrowseResult result = new BrowseResult(rows, totalCount);
        // positionLabels stays null when no labels were requested, a failure occurred, or the
        // background build has not finished.
        result.setSource(positionLabels);
        return result;
    }

    /**
     * readColumns is called once per page after moveToFirst, and its result is handed, opaque, to
     * mapRow for every row on that page.
     */
    interface CursorMapper {
        Listing mapRow(MediaStoreProvider msp, Cursor cursor, Object columns) throws ProviderException;

        Object readColumns(Cursor cursor);
    }
}
