/*
 * Browses the storage tree held in the MediaStore Files table, where each folder is a row with
 * media type 0 that is linked to its parent by row id. queryFolders runs a folder query and drops
 * folders without media, but only when there are few rows; buildFolderItem turns each row into a
 * container whose id holds the row _id. getChildFolders and getFolderByFileId take that _id back,
 * use getPathForFileId to resolve it to a path, and ask the media handler for the files under that
 * path. getTopLevelFolders2 starts the tree at rows with no positive parent.
 */
package media.library;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.ContentApplication;
import app.cursor2.CursorReader;
import app.media.Listing;
import app.media2.ContainerItem;
import app.ads.NamedTimestamp;
import app.error.BrowseResponse;
import app.media3.MediaLibraryProvider;
import app.provider.ProviderException;
import app.util.FileNames;
import app.util.Logger2;
import paging.cursor.RowData;

public class FileFolderProvider extends MediaQueryBase {
    private static final String TAG= Logger2.g(FileFolderProvider.class);
    private static final boolean verbose= ContentApplication.assertionsEnabled();

    /**
     * All folder queries use the combined "external" volume of the Files table.
     */
    static Uri getExternalFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * Returns null when the query failed or gave no cursor, which callers turn into an error
     * result, and otherwise returns a possibly empty list of folder listings.
     */
    private List queryFolders(MediaStoreProvider mediaStoreProvider, String selectionClause, String[] selectArgs, int THIN_FOLDER_SIZE) throws ProviderException{
        Uri filesUri = getExternalFilesUri();
        ContentResolver resolver = mediaStoreProvider.getContext().getContentResolver();
        Cursor cursor= null;
        try {
            // A null projection returns every column, and rows are ordered by full path (_data).
            cursor = resolver.query(filesUri, null, selectionClause, selectArgs, MediaStore.Files.FileColumns.DATA);
        } catch (SecurityException ex){
            // A missing storage permission surfaces as a ProviderException, while any other
            // failure is only logged below.
            throw new ProviderException(ex);
        } catch (Exception ex){
            // KEEP going ??!
            Logger2.c(TAG, "Error getting folders: "+ex.toString());
            // After a non-permission failure the cursor stays null, so the method returns null
            // right after.
            ContentApplication.assertFail();
        }
        // handle errors?
        if (cursor == null) return null;
        if (verbose) Logger2.i(TAG, "  cursor.getCount()="+cursor.getCount());
        int cursorCount= cursor.getCount();
        List folderList = new ArrayList();

        if (!cursor.moveToFirst()) {
            // no rows
        }
        else {
            // The column positions are read once, while the cursor is on its first row, as
            // readColumnIndices checks.
            ColumnIndices columnIndices = readColumnIndices(cursor);
            for (int row=0; row<cursor.getCount(); row++) {
                cursor.moveToPosition(row);
                // A missing path reads as "__ERROR__", which is then passed to hasMediaInFolder
                // like any other path.
                String folderPath= CursorReader.getStringOrDefault(cursor, columnIndices.dataColumn, "__ERROR__");
                // A large result counts as a real folder level and keeps every row without
                // checking. For example, with a limit of 30, 31 sub-folders are all listed, while
                // 12 are each kept only if hasMediaInFolder finds media in them.
                if (cursorCount > THIN_FOLDER_SIZE || mediaStoreProvider.mediaHandler.hasMediaInFolder(mediaStoreProvider, folderPath)) {
                    Listing folderListing = buildFolderItem(mediaStoreProvider, cursor, columnIndices);
                    folderList.add(folderListing);
                }
            }
        }
        cursor.close();
        return folderList;
    }

    /**
     * Positions of the columns that buildFolderItem reads. Cursor.getColumnIndex gives -1 for a
     * column that is absent.
     */
    public static class ColumnIndices {
        int idColumn;
        int dataColumn;
        int parentColumn;
        int displayNameColumn;
    }

    private ColumnIndices readColumnIndices(Cursor cursor){
        // Must run after moveToFirst, so that the cursor is on a real row.
        ContentApplication.checkAssertion(cursor.isFirst());
        ColumnIndices indices = new ColumnIndices();
        indices.idColumn = cursor.getColumnIndex("_id");
        indices.dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        indices.parentColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
        indices.displayNameColumn = cursor.getColumnIndex("_display_name");
        return indices;
    }

    private String getPathForFileId(MediaStoreProvider mediaStoreProvider, long fileId) throws ProviderException{
        // look up by record _id ?
        String[] queryArgs = new String[] { fileId+"" };
        Uri filesUri = getExternalFilesUri();
        ContentResolver resolver = mediaStoreProvider.getContext().getContentResolver();
        Cursor cursor= null;
        try {
             // Looks up the folder's own row by primary key, so at most one row is expected.
             cursor = resolver.query(filesUri, null, "_id= ?", queryArgs, null);
        } catch (SecurityException ex) {
            throw new ProviderException(ex);
        }
        // handle errors?
        if (cursor == null) return null;
        if (verbose) Logger2.i(TAG, "  cursor.getCount()="+cursor.getCount());

        String filePath= null;
        if (cursor.moveToFirst()) {
            // Returns the _data path of the row, or null when there is no matching row.
            filePath= CursorReader.readString(cursor, cursor.getColumnIndex("_data"), null);
        } else {
            // no rows
        }
        cursor.close();
        return filePath;
    }

    private Listing buildFolderItem(MediaStoreProvider mediaStoreProvider, Cursor cursor, ColumnIndices columnIndices) {
        // A missing _id yields -1, which then ends up in the serialized folder id.
        long fileId= CursorReader.getLong(cursor, columnIndices.idColumn, -1L);
        String folderPath= CursorReader.getStringOrDefault(cursor, columnIndices.dataColumn, "UNKNOWN");
        String displayName= CursorReader.getStringOrDefault(cursor, columnIndices.displayNameColumn, "");
        // An empty display name falls back to the name part of the path, and then to the whole
        // path.
        if (TextUtils.isEmpty(displayName)){
            displayName= FileNames.nameFromPath(folderPath);
            if(displayName==null) displayName= folderPath;
        }
        // The id holds "FLDR" and the row _id, which getChildFolders and getFolderByFileId later
        // receive as a long.
        NamedTimestamp folderId= new NamedTimestamp("FLDR", fileId);
        ContainerItem listing = new ContainerItem(mediaStoreProvider.getSource(), folderId.serialize(), 16, displayName);
        listing.setSubtitle(folderPath);
        listing.setExpanded(true);
        return listing;
    }
    // =============================================================================================

    public BrowseResponse.BrowseResult getChildFolders(MediaStoreProvider mediaStoreProvider, long parentFolderId, int start, int count, boolean refresh, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException{
        // The limit at or below which each sub-folder is checked for media before it is listed.
        final int THIN_FOLDER_SIZE= 30; // defining a sub-folder
        // Media type 0 marks non-media rows such as directories, and rows with a null path are
        // skipped.
        String selectionClause= MediaStore.Files.FileColumns.PARENT + "= ? "
                + "AND (media_type = ? OR media_type IS NULL) " // media_type is NULL for some delete records
                + "AND _data IS NOT NULL"; // some records had null folder path
        String[] selectArgs = { parentFolderId+"", "0"};
        List folderList;
        folderList = queryFolders(mediaStoreProvider, selectionClause, selectArgs, THIN_FOLDER_SIZE);
        // A null list means the query itself failed, which is different from a folder having no
        // sub-folders.
        if (folderList==null) return new BrowseResponse.BrowseResult("Error getting sub-folders");

        // folder is "thin" return all media in folder
        String parentFolderPath= getPathForFileId(mediaStoreProvider, parentFolderId);
        // If the parent's path cannot be found, only the sub-folders are returned.
        if(parentFolderPath !=null) {
            if (folderList.size() == 0) {
                // A folder with no listed sub-folders shows its media recursively, using the
                // caller's paging and options.
                return mediaStoreProvider.mediaHandler.getMediaInFolderRecursive(mediaStoreProvider, parentFolderPath, start, count, refresh, queryOptions);
            }
            RowData[] parentMediaRows;
            // Otherwise the first 999 media items found recursively, read without options, are
            // appended after the sub-folders.
            BrowseResponse.BrowseResult parentResult= mediaStoreProvider.mediaHandler.getMediaInFolderRecursive(mediaStoreProvider, parentFolderPath, 0, 999, false, null);
            if (parentResult.hasError())
                return parentResult;
            parentMediaRows = parentResult.getItems();
            for (RowData media : parentMediaRows) {
                // Each row carries its Listing in column 0.
                Listing mediaItem = (Listing) media.getObject(0);
                folderList.add(mediaItem);
            }
        }
        // The count is the folders plus the appended media.
        return MediaLibraryProvider.createResult(folderList.size(), folderList);
    }

    // =============================================================================================
    public BrowseResponse.BrowseResult getFolderByFileId(MediaStoreProvider mediaStoreProvider, long fileRowId, int start, int count, boolean refresh, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException{
        // The row id is resolved to a path first; an unknown id becomes an error result.
        String path= getPathForFileId(mediaStoreProvider, fileRowId);
        if(path==null) return new BrowseResponse.BrowseResult("Cannot get path for MediaStore fileId="+fileRowId);
        // Unlike getChildFolders, this lists only the media directly in the folder, not media in
        // sub-folders.
        return mediaStoreProvider.mediaHandler.getMediaInFolder(mediaStoreProvider, path, start, count, refresh, queryOptions);
    }

    // =============================================================================================
    // Return top level Folder Nodes
    public BrowseResponse.BrowseResult getTopLevelFolders2(MediaStoreProvider mediaStoreProvider) throws ProviderException{
        // A higher limit than the child level, so top levels with up to 100 rows are still checked
        // for media one by one.
        final int THIN_FOLDER_LIMIT= 100;
        if (verbose) Logger2.i(TAG, "getTopLevelFolders()");
        // Rows with no positive parent are the roots; unlike the child query, rows with a null
        // path are not excluded here.
        String selectionClause= MediaStore.Files.FileColumns.PARENT + "<= 0"
                +" AND (media_type = ? OR media_type IS NULL)"; // media_type is NULL for some delete records
        String[] selectArgs = { "0" };
        List folderList = queryFolders(mediaStoreProvider, selectionClause, selectArgs, THIN_FOLDER_LIMIT);
        if (folderList==null) return new BrowseResponse.BrowseResult("Error getting sub-folders");
        return MediaLibraryProvider.createResult(folderList.size(), folderList);
    }
}
