/*
 * Presents the device's file system as a browsable media source. The "/" key lists the configured
 * storage paths plus one extra container; any other key is a directory read with File.listFiles.
 * fillItems pages through a directory's entries with a running index and can descend into
 * subfolders, while countFiles counts audio files under a path. Audio files become items with two
 * resources, one for the direct file URI and one for a URI built by AudioProvider. Adding an item
 * asks the media scanner to scan its key.
 */
package app.storage.local;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.ContentApplication;
import app.error.BrowseResponse.BrowseResult;
import app.http.MimeType;
import app.http.UriSpec;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Listing;
import app.media.Timed;
import app.media2.ContainerItem;
import app.media2.DeviceLookup;
import app.media2.ParentMediaItem;
import app.media2.TranscodedResource;
import app.media3.MediaLibraryProvider;
import app.media3.MediaLibraryProvider.QueryOptions;
import app.storage.StoragePaths;
import app.storage.StringPair;
import app.util.AndroidUtils;
import app.util.Logger2;
import app.util.SyncHolders;
import app.util.SyncHolders.IntCounter;

import media.browse.AbstractMediaBrowser;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.library.AudioProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFileProvider
    extends AbstractMediaBrowser
{
    private static final String TAG = Logger2.tagFor(LocalFileProvider.class);

    // Special root-level tree to show a list of paths on the machine containing files
    public static final DeviceRecord FILE_SYSTEM_ROOT = DeviceLookup.of("FS", "/");

    private MediaScannerConnection mediaScanner;

    private LocalFileProvider(DeviceRecord device, String title, String subtitle)
    {
        super(device, title, subtitle);
    }

    /**
     * The "/" device gets the local-files title and subtitle; any other device gets the folder
     * title with the device name as subtitle.
     */
    public static LocalFileProvider create(Context context, DeviceRecord device)
    {
        String title;
        String subtitle;
        if ("/".equals(device.getName())) {
            title = context.getString(R.string.local_files_title);
            subtitle = context.getString(R.string.local_files_subtitle);
        }
        else {
            title = context.getString(R.string.folder_title);
            subtitle = device.getName();
        }
        return new LocalFileProvider(device, title, subtitle);
    }

    /**
     * Counts files whose guessed MIME type is audio, skipping hidden and vanished entries and
     * descending into subdirectories. itemsVisited goes up once per directory call, and no further
     * descent starts once it reaches 1000, which bounds the walk. An unreadable directory (null
     * listing) counts as 0.
     */
    private int countFiles(final String path, int depth, SyncHolders.IntCounter itemsVisited)
    {
        itemsVisited.incrementValue();
        if (depth > 20) {
            // Just in case .. don't recurse infinitely
            return 0;
        }

        int counter = 0;
        final File[] files = new File(path).listFiles();
        if (files == null) {
            return 0;
        }

        for (File f : files) {
            if (f.isHidden()) {
                continue;
            }

            if (!f.exists()) {
                // Just in case the file got deleted out from under us
                continue;
            }

            final String name = f.getAbsolutePath();
            if (f.isDirectory()) {
                // Counts the audio files in the whole directory tree
                final boolean isSelfRef = TextUtils.equals(path, name);

                // The self-reference test keeps the walk from descending into the same path it is
                // listing.
                if (!isSelfRef && itemsVisited.getValue() < 1000) {
                    counter += countFiles(name, depth, itemsVisited);
                }
            }
            else {
                final String mediaType = guessMimeType(Uri.fromFile(f));
                if (MimeType.isAudio(mediaType)) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * Each storage path pair becomes a container keyed by its first string and titled by its
     * second. The container from findPlaylist is appended only when it exists, and the result
     * reports the total list size.
     */
    private BrowseResult listRootEntries(Browsable parent)
    {
        List<StringPair> localPathList = StoragePaths.getPaths();
        List items = new ArrayList<>(localPathList.size());
        for (StringPair pair : localPathList) {
            ContainerItem container = new ContainerItem(parent.getParent(), pair.first, 16, pair.second);
            items.add(container);
        }

        Timed clearRecentContainer = this.findPlaylist(50);
        if (clearRecentContainer != null) {
            items.add(clearRecentContainer);
        }
        return MediaLibraryProvider.createResult(items.size(), items);
    }

    /**
     * The folder entry is keyed by its absolute path, so a later browse of that entry reads the
     * directory again; its subtitle is the parent's title.
     */
    private ContainerItem createFileEntry(Browsable parent, File f)
    {
        final ContainerItem child;
        final String absPath = f.getAbsolutePath();
        child = new ContainerItem(getSource(), absPath, 16, f.getName());
        child.setSubtitle(getItemTitle(parent));
        return child;
    }

    /**
     * Builds two resources with the same size, format, codec and replay-gain settings: one for the
     * direct file URI and one for the AudioProvider URI. Size is left unset when File.length
     * returns 0, as it does for empty or missing files. Files not recognised as audio get both
     * resources marked COMPLETE.
     */
    private ParentMediaItem createMediaItem(Browsable parent, File f, Uri fileUri, String mimeType, boolean typeDetected)
    {
        long length = f.length();
        final String name = f.getName();
        final String path = f.getAbsolutePath();
        final FileFormat format = FileFormat.fromExtension(fileUri.toString());
        final Codec codec = Codec.resolve(format, mimeType);

        final ParentMediaItem item;
        final CopyOnWriteArrayList<TranscodedResource> resources = new CopyOnWriteArrayList<>();
        TranscodedResource resource = new TranscodedResource(new UriSpec(fileUri, true), mimeType);
        if (length > 0) {
            resource.setSize(length);
        }
        resource.setCodec(format);
        resource.setEncoding(codec);
        resource.setReplayGain(true);
        if (!typeDetected) {
            resource.setMediaState(Item2.LoadState.COMPLETE);
        }
        resources.add(resource);

        Uri mspUri = AudioProvider.buildMspUri(fileUri, mimeType, format, true);
        TranscodedResource msResource = new TranscodedResource(new UriSpec(mspUri, false), mimeType);
        if (length > 0) {
            msResource.setSize(length);
        }
        msResource.setCodec(format);
        msResource.setEncoding(codec);
        msResource.setReplayGain(true);
        if (!typeDetected) {
            msResource.setMediaState(Item2.LoadState.COMPLETE);
        }
        resources.add(msResource);

        item = createMediaItem(path,
            name,
            getItemTitle(parent),
            resources,
            mimeType);
        return item;
    }

    @Override
    public boolean hasSortOrder()
    {
        return true;
    }

    @Override
    public boolean canRemove(Listing item)
    {
        return true;
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    @Override
    public boolean isAutoRefresh() {
        return false;
    }

    /**
     * Each call opens a new scanner connection. The scan of the item's key starts only after the
     * connection reports it is connected, and the field must be set by then or the assertion
     * fires.
     */
    @Override
    public void onItemAdded(Listing item)
    {
        mediaScanner = new MediaScannerConnection(
            ContentApplication.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient()
        {
            @Override
            public void onMediaScannerConnected()
            {
                if (mediaScanner != null) {
                    mediaScanner.scanFile(item.getKey(), null);
                }
                else ContentApplication.assertFail();
            }

            @Override
            public void onScanCompleted(String path, Uri uri)
            {

            }

        });
        mediaScanner.connect();
    }

    /**
     * Pages through a directory using itemsFound as a running index shared across recursion.
     * Entries with an index below start are counted but not built, and entries are added while
     * items holds fewer than limit, so limit is a count rather than an end index. Example: start 5
     * and limit 3 skip indices 0–4, add 5, 6 and 7, then break. When indexMap is given, only files
     * whose index is a key are built, stored in the map and added.
     */
    @Override
    protected void fillItems(List items, Browsable parent, int start, int limit, QueryOptions sort,
                             boolean audioOnly, boolean recurse, int depth,
                             final IntCounter itemsVisited, final IntCounter itemsFound,
                             Map indexMap)
    {
        itemsVisited.incrementValue();
        // depth rises by one per recursive call, so levels 0 through 20 are read and deeper
        // folders are ignored.
        if (depth > 20) {
            // Just in case .. don't recurse infinitely
            return;
        }

        final File[] files = new File(parent.getKey()).listFiles();
        if (files == null) {
            return;
        }

        int i = 0;
        while (i < files.length) {
            final File f = files[i];
            i++;

            if (f.isHidden()) {
                continue;
            }

            if (!f.exists()) {
                // Just in case the file got deleted out from under us
                continue;
            }

            if (f.isDirectory()) {
                ContainerItem childFolder = null;

                // Folders count as entries only when non-audio content is wanted; in audio-only
                // mode they are walked but not listed.
                if (!audioOnly) {
                    if (itemsFound.getValue() >= start && items.size() < limit) {
                        childFolder = createFileEntry(parent, f);
                        items.add(childFolder);
                    }
                    itemsFound.incrementValue();
                    if (items.size() >= limit) {
                        break;
                    }
                }

                // Recursion needs a parent whose key is the folder path, so an entry is built even
                // when it was not added to the page. A break inside the child stops only that
                // level; the size guard keeps the parent from adding more.
                if (recurse && itemsVisited.getValue() < 1000) {
                    if (childFolder == null) {
                        childFolder = createFileEntry(parent, f);
                    }
                    fillItems(items, childFolder, start, limit, sort, audioOnly, recurse, depth + 1,
                        itemsVisited, itemsFound, indexMap);
                }
            }
            else {
                final Uri fileUri = Uri.fromFile(f);
                final String mimeType = guessMimeType(fileUri);
                final boolean typeDetected = MimeType.isAudio(mimeType);

                // Skipped files do not advance itemsFound, so indices count only listed entries.
                if (audioOnly && !typeDetected) {
                    // Skip non-audio files if we're only looking for audio
                    continue;
                }
                final ParentMediaItem item;
                if (indexMap != null) {
                    // Only process the current item if we're being asked to build this index
                    if (indexMap.containsKey(itemsFound.getValue())) {
                        item = createMediaItem(parent, f, fileUri, mimeType, typeDetected);
                        indexMap.put(itemsFound.getValue(), item);
                        items.add(item);
                    }
                }
                else if (itemsFound.getValue() >= start && items.size() < limit) {
                    // Only add the current item when it's between the start and limit indices
                    item = createMediaItem(parent, f, fileUri, mimeType, typeDetected);
                    items.add(item);
                }

                // Incremented for every listed file, even when it falls outside the page or is not
                // in indexMap, which keeps indices stable across pages.
                itemsFound.incrementValue();
                if (items.size() >= limit) {
                    // The limit was hit.
                    break;
                }
            }
        }
    }

    /**
     * Starts at depth 0 with a fresh visit counter, so each count has its own 1000-directory
     * budget.
     */
    @Override
    protected int countAudioTracks(final String path)
    {
        return countFiles(path, 0, new SyncHolders.IntCounter(0));
    }

    /**
     * The root lists storage paths without a permission check. On Android Q and later, other paths
     * need the read-media permission; without it, a permission-required result comes back instead
     * of a listing.
     */
    @Override
    public BrowseResult
    loadDefaultPage(Browsable parent, int segmentOffset, int segmentSize, boolean browseRequest, QueryOptions criteria)
    {
        if ("/".equals(parent.getKey())) {
            return listRootEntries(parent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && getContext().checkSelfPermission(
                AndroidUtils.getReadMediaPermission()) != PackageManager.PERMISSION_GRANTED) {
            return new BrowseResult(R.string.permission_required);
        }

        return buildBrowseResult(parent, segmentOffset, segmentSize, browseRequest, criteria, false, false);
    }

    /**
     * The root has no generic listing. Other paths pass true for both trailing flags, where the
     * default page passes false.
     */
    @Override
    protected BrowseResult loadGenericPage(Browsable parent, int segmentOffset, int segmentSize, boolean browseRequest, QueryOptions sort)
    {
        if ("/".equals(parent.getKey())) {
            return BrowseResult.empty();
        }

        return buildBrowseResult(parent, segmentOffset, segmentSize, browseRequest, sort, true, true);
    }
}
