/*
 * Lists audio folders by grouping the MediaStore relative paths of music and podcast tracks into
 * their next path segment, so folders exist only where such audio lives. Each folder is a
 * container whose id packs "volume:relativePath"; getFolderPage and getFolderEntries split that id
 * back apart. getFolderPage mixes child folders with the tracks directly in the folder, and
 * queryAudioFolders derives the children. getTopLevelFolders3 starts the tree with one root folder
 * ("/") per storage volume, so opening a root queries all audio on that volume.
 */
package media.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.ContentApplication;
import app.ads.DelimitedPair;
import app.cursor2.CursorReader;
import app.error.BrowseResponse;
import app.media.Listing;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.provider.ProviderException;
import app.util.Logger2;

public class AudioFolderProvider extends MediaQueryBase {

    private static final String TAG= Logger2.g(AudioFolderProvider.class);
    private static final boolean verbose= ContentApplication.assertionsEnabled();

    /**
     * The id is "FLDRQ" paired with "volume:relativePath", the same form that getFolderPage and
     * getFolderEntries split on the first colon. The type code 16 is also used for file-system
     * folders in FileFolderProvider.
     */
    private Listing buildVolumeFolder(MediaStoreProvider mediaStoreProvider, String volume, String relativePath, String displayName, String subTitle) {
        DelimitedPair folderId= new DelimitedPair("FLDRQ", volume+":"+ relativePath);
        ContainerItem listing = new ContainerItem(mediaStoreProvider.getSource(), folderId.serialize(), 16, displayName);
        listing.setSubtitle(subTitle);
        listing.setExpanded(true);
        return listing;
    }
    // =============================================================================================
    public BrowseResponse.BrowseResult getFolderPage(MediaStoreProvider mediaStoreProvider, String subFolderId, int start, int pageSize, boolean refresh, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        // Limit 2 keeps any later colons inside the path, so "external_primary:Music/a:b/" gives
        // volume "external_primary" and path "Music/a:b/"; an id with no colon becomes an error
        // result, not an exception.
        String[] parts= subFolderId.split(":", 2);
        if (parts.length != 2) return new BrowseResponse.BrowseResult("Invalid folderId: "+subFolderId);
        String volume= parts[0];                   // external_primary
        String relativePath= parts[1];
        // we want page of L sub-folders and N-L tracks?

        int maxFolders= (queryOptions == null || !queryOptions.isDirty) ? 99999 : pageSize;
        // Without dirty query options, folders are effectively unlimited (99999); with them,
        // folders and tracks share one pageSize budget.
        BrowseResponse.BrowseResult subFolderBatch= queryAudioFolders(mediaStoreProvider, volume, relativePath, maxFolders, queryOptions);
        if (subFolderBatch.hasError()) return subFolderBatch;
        // page size - number of folders
        int tracksPageSize= maxFolders-subFolderBatch.getItems().length;
        // Tracks get whatever the folders left. For example, pageSize 20 with 5 folders leaves 15
        // tracks, and 25 folders would give -5, which is clamped to 0.
        if(tracksPageSize<1) tracksPageSize=0;

        // Tracks are always read from offset 0, after the folders, so the folders come first in
        // the concatenated result.
        BrowseResponse.BrowseResult directoryTracks= mediaStoreProvider.mediaHandler.getMediaForDirectory(mediaStoreProvider, volume, relativePath, 0, tracksPageSize, false, false, queryOptions);
        if (directoryTracks.hasError()) return directoryTracks;
        return BrowseResponse.BrowseResult.concat(subFolderBatch, directoryTracks);
    }
    /**
     * Returns only the tracks of the folder, passing the caller's start, count and refresh
     * through, with the flag that getFolderPage sets to false here set to true.
     */
    public BrowseResponse.BrowseResult getFolderEntries(MediaStoreProvider mediaStoreProvider, String subFolderId, int start, int count, boolean refresh, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String[] parts= subFolderId.split(":", 2);
        if (parts.length != 2) return new BrowseResponse.BrowseResult("Invalid folderId: "+subFolderId);
        String volume= parts[0]; // external_primary
        String relativePath= parts[1];
        return mediaStoreProvider.mediaHandler.getMediaForDirectory(mediaStoreProvider, volume, relativePath, start, count, refresh, true, queryOptions);
    }
    // =============================================================================================
    public BrowseResponse.BrowseResult queryAudioFolders(MediaStoreProvider mediaStoreProvider, String volume, String relativePath, int maxFolders, final MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        // Callers must pass a path ending in "/", as built by buildVolumeFolder, because mapFolder
        // cuts the child segment off right after this prefix.
        if(!relativePath.endsWith("/")) throw new IllegalStateException("??");
        Uri trackUri = MediaStore.Audio.Media.getContentUri(volume);
        String[] projection = { MediaStore.Audio.AudioColumns.RELATIVE_PATH };
        boolean isRoot= relativePath.equals("/");
        // For the root, "%" matches every path; otherwise "Music/%" matches the folder and
        // everything below it, and the second argument then drops tracks sitting directly in
        // "Music/" itself.
        String rootPath= isRoot ? "%" : relativePath+"%";
        String selection = "(is_music != 0 OR is_podcast != 0) AND "+ MediaStore.Audio.AudioColumns.RELATIVE_PATH+" LIKE ? AND "+MediaStore.Audio.AudioColumns.RELATIVE_PATH+" != ?";
        String[] audioSelectArgs = { rootPath, relativePath };
        SortOptions sortOptions= mediaStoreProvider.mediaHandler.getSortOrder(queryOptions);

        // Keyed by folder name, so each child appears once however many tracks it holds, and
        // values come out in String order rather than query order.
        final Map folderMap= new TreeMap();
        // Reads up to 99999 rows from offset 0. The returned rows matter only for error checking,
        // because the folders are collected in folderMap as a side effect of mapFolder.
        BrowseResponse.BrowseResult result= runQueryDispatch(mediaStoreProvider, trackUri, projection, selection, audioSelectArgs, sortOptions,
                0, 99999,false, true,queryOptions,
                new CursorMapper() {
                    @Override public Listing mapRow(MediaStoreProvider mediaStoreProvider, Cursor cursor, Object columnIdxs) {
                        AudioProvider.ColumnIndexes columnIndexes= (AudioProvider.ColumnIndexes) columnIdxs;
                        return mapFolder(mediaStoreProvider, cursor, columnIndexes);
                    }
                    @Override public AudioProvider.ColumnIndexes readColumns(Cursor cursor) {
                        return mediaStoreProvider.mediaHandler.getColumnIndexes(cursor);
                    }
                    public Listing mapFolder(MediaStoreProvider mediaStoreProvider, Cursor cursor, AudioProvider.ColumnIndexes columnIndexes) {
                        String relPath= CursorReader.readString(cursor, columnIndexes.relativePathColumn, null);
                        if(relPath==null) throw new IllegalStateException("Error getting relativePath");
                        // folder we want is child of relativePath
                        String subFolderPartialRelPath = isRoot ? relPath : relPath.substring(relativePath.length());
                        // Keeps the first segment after the prefix. For example, relativePath
                        // "Music/" and relPath "Music/Rock/Live/" give partial "Rock/Live/" and
                        // child "Rock".
                        int childFolderEndIdx= subFolderPartialRelPath.indexOf('/');
                        String uniqueSubFolder= subFolderPartialRelPath.substring(0, childFolderEndIdx);
                        // A later track in the same child folder returns the listing already
                        // built, instead of creating a duplicate.
                        Listing existingFolder= (Listing) folderMap.get(uniqueSubFolder);
                        if (existingFolder != null) return existingFolder;

                        String displayName= uniqueSubFolder;
                        // The primary volume is shown as "Internal", and any other volume name is
                        // upper-cased for display only.
                        String volumeName = "external_primary".equals(volume) ? "Internal" : volume.toUpperCase(Locale.ROOT);
                        String subTitle, newFolderPath;
                        // The root path "/" must not be repeated. So at root "Rock" becomes
                        // subtitle "/Internal/Rock" and path "Rock/", while under "Music/" it
                        // becomes "/Internal/Music/Rock" and "Music/Rock/".
                        if(isRoot){
                            subTitle="/"+volumeName+ relativePath + uniqueSubFolder;
                            newFolderPath=uniqueSubFolder+"/";
                        } else {
                            subTitle="/"+volumeName+ "/" + relativePath + uniqueSubFolder;
                            newFolderPath=  relativePath+uniqueSubFolder+"/";
                        }
                        // check for unexpected
                        if(uniqueSubFolder.isEmpty()){
                            // An empty first segment gets a visible placeholder name and the path
                            // "???/", rather than a folder whose name is blank.
                            displayName="??? for "+ relPath+" in "+relativePath;
                            subTitle="";
                            newFolderPath= "???/";
                        }
                        Listing listing = buildVolumeFolder(mediaStoreProvider, volume, newFolderPath, displayName, subTitle);
                        folderMap.put(displayName, listing);
                        return listing;
                    }
                });
        if(result.hasError()) return result;
        // The values are copied out in the map's sorted name order.
        Listing[] folders= (Listing[]) folderMap.values().toArray(new Listing[0]);
        // Only the first maxFolders names are kept; Math.max keeps a negative limit from reaching
        // Arrays.copyOf, which would throw.
        if (folders.length > maxFolders) folders= Arrays.copyOf(folders, Math.max(maxFolders, 0));
        // The total reported is every distinct folder found, even when the array was cut to
        // maxFolders.
        return MediaLibraryProvider.createResultFromItems(folderMap.size(), folders);
    }

    // =============================================================================================
    // Return top level Folder Nodes
    public BrowseResponse.BrowseResult getTopLevelFolders3(MediaStoreProvider mediaStoreProvider){
        if(verbose) Logger2.i(TAG, "getTopLevelFolders()");
        // Without the storage service there is no volume list, so an error result is returned.
        StorageManager storageManager = (StorageManager)mediaStoreProvider.getContext().getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) return new BrowseResponse.BrowseResult("Failed to connect to Storage Service");
        List folderList = new ArrayList(3);
        // for each storage volume
        List<StorageVolume> volumeInfoList = storageManager.getStorageVolumes();
        for (StorageVolume storageVolume : volumeInfoList) {
            // A missing UUID means the primary volume, which MediaStore names "external_primary",
            // or an unnamed volume, which is labelled "unknown".
            String volume = storageVolume.getUuid();
            if (volume == null) {
                volume = storageVolume.isPrimary() ? "external_primary" : "unknown";
            }
            // Only non-primary volumes show their volume name as a subtitle.
            String subTitle= storageVolume.isPrimary() ? "" : volume;
            // The lower-cased name is what later reaches MediaStore.Audio.Media.getContentUri when
            // the folder id is opened.
            String volumeName = volume.toLowerCase(Locale.ROOT);
            String friendlyName = storageVolume.getDescription(mediaStoreProvider.getContext());
            if (friendlyName == null) friendlyName = "UNKNOWN";
            // The root path "/" makes queryAudioFolders match every audio path on that volume.
            Listing folderListing= buildVolumeFolder(mediaStoreProvider, volumeName, "/", friendlyName, subTitle);
            folderList.add(folderListing);
        }
        return MediaLibraryProvider.createResult(folderList.size(), folderList);
    }
}
