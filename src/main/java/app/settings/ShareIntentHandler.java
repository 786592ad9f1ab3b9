/*
 * Turns share and view intents into playable media. buildPlayIntent collects URIs from an incoming
 * intent, takes persistable read permission when offered, and wraps them in an
 * ACTION_SEND_MULTIPLE intent for MusicService. It also reports the count and whether a single
 * item looks like a playlist. getSharedMedia reads the same EXTRA_STREAM list and builds a queue,
 * expanding a single URI that resolves to a playlist into its entries, and otherwise making every
 * URI one item. The private helpers turn extras that may hold a Uri, a String, an ArrayList or an
 * array into a list of Uris.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.evdelin.mediarenderer.service.MusicService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ContentApplication;
import app.http.UriUtils;
import app.media.Item2;
import app.media2.BaseMediaItem;
import app.media2.ParentMediaItem;
import app.model.Container2;
import app.mediaqueue.MediaQueue;
import app.player.MediaSourceResolver;
import app.player.MediaSourceResolver.SourceInfo;
import app.player.PlaylistParser;
import app.playlist2.Playlist;
import app.stations.StationFactory;
import app.streams.MyStreamsSource;
import app.util.Logger2;
import app.util.SyncHolders;
import media.format.AudioFormats.FileFormat;

public abstract class ShareIntentHandler {

    /**
     * A one-item list first tries buildMediaFromUri. A null result there (not a playlist,
     * unreadable, or no usable entries) falls through to treating the URI as a plain item. Non-Uri
     * entries are reported with assertFail and skipped, and every item gets the intent's MIME
     * type.
     */
    public static Container2 getSharedMedia(Context context, Intent intent) {

        ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris == null || uris.size() < 1) {
            return null;
        }

        if (uris.size() == 1) {
            Container2 queue = buildMediaFromUri(context, uris.get(0));
            if (queue != null) {
                return queue;
            }
        }

        // Create a new queue from a list of items
        final String mime = intent.getType();
        List<BaseMediaItem> items = new ArrayList<>(uris.size());
        for (Parcelable parcelable : uris) {
            if (parcelable instanceof Uri) {
                Uri uri = (Uri) parcelable;
                BaseMediaItem item = MyStreamsSource.createItem(uri, mime);
                items.add(item);
            } else {
                ContentApplication.assertFail();
            }
        }
        return MediaQueue.createQueueFromList(items, "Shared", null);
    }

    /**
     * Values of any other type, including null, give null so that callers can drop them.
     */
    private static Uri toUri(Object object) {
        if (object instanceof Uri) {
            return (Uri) object;
        } else if (object instanceof String) {
            final String in = (String) object;
            return UriUtils.parseUri(in);
        } else {
            return null;
        }
    }

    /**
     * Tries the extras in a fixed order and returns the first non-empty list, so an empty list
     * counts as a miss. For example, a share that carries a link only in EXTRA_TEXT finds nothing
     * in the first three and returns it on the fourth try.
     */
    private static ArrayList extractStreams(Bundle bundle) {
        ArrayList uris = getStreamExtra(bundle, Intent.EXTRA_STREAM);
        if (uris != null && uris.size() > 0) {
            return uris;
        }
        uris = getStreamExtra(bundle, Intent.EXTRA_TITLE);
        if (uris != null && uris.size() > 0) {
            return uris;
        }
        uris = getStreamExtra(bundle, Intent.EXTRA_SUBJECT);
        if (uris != null && uris.size() > 0) {
            return uris;
        }
        uris = getStreamExtra(bundle, Intent.EXTRA_TEXT);
        if (uris != null && uris.size() > 0) {
            return uris;
        }
        return null;
    }

    /**
     * Bundle.get can return any type, so each container shape is converted separately. A lone Uri
     * or String becomes a one-element list, and anything that cannot be converted gives null.
     */
    private static ArrayList getStreamExtra(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }

        Object object = bundle.get(key);

        if (object instanceof ArrayList) {
            return listToUris((ArrayList) object);
        }

        if (object instanceof Parcelable[]){
            return parcelablesToUris((Parcelable[]) object);
        }

        if (object instanceof String[]) {
            return stringsToUris((String[]) object);
        }

        Uri uri = toUri(object);
        if (uri != null) {
            ArrayList uris = new ArrayList(1);
            uris.add(uri);
            return uris;
        }

        return null;
    }

    /**
     * Entries that toUri cannot convert are dropped, so the list can come back empty.
     */
    private static ArrayList listToUris(ArrayList in) {
        ArrayList uris = new ArrayList();
        for (Object it : in) {
            Uri uri = toUri(it);
            if (uri != null) {
                uris.add(uri);
            }
        }
        return uris;
    }

    private static ArrayList parcelablesToUris(Parcelable[] in) {
        ArrayList uris = new ArrayList();
        for (Parcelable it : in) {
            Uri uri = toUri(it);
            if (uri != null) {
                uris.add(uri);
            }
        }
        return uris;
    }

    private static ArrayList stringsToUris(String[] in) {
        ArrayList uris = new ArrayList();
        for (String it : in) {
            Uri uri = toUri(it);
            if (uri != null) {
                uris.add(uri);
            }
        }
        return uris;
    }



    /**
     * If the supplied uri is a playlist file, a new queue is created
     * and populated from that file and returned.
     * Otherwise returns null.
     */
    private static Container2 buildMediaFromUri(Context context, Parcelable parcelable) {
        // Resolution failures and non-playlist formats return null, so getSharedMedia falls back
        // to a plain item.
        if (!(parcelable instanceof Uri)) {
            return null;
        }
        Uri uri = (Uri)parcelable;

        SourceInfo netStream;
        try {
            netStream = MediaSourceResolver.resolve(context, uri);
        } catch (Exception e) {
            netStream = null;
        }
        if (netStream == null) {
            return null;
        }
        FileFormat type = netStream.getType();

        if (!type.isPlaylist()) {
            return null;
        }

        // Try to parse as a playlist
        Playlist playlist;
        // try-with-resources closes the stream on every path. Any exception in the block,
        // including from parsing or item creation, is logged and yields null.
        try (InputStream is = MediaSourceResolver.openStream(context, uri)) {
            playlist = PlaylistParser.parseStream(type, is);
            // An unparsed or segmented playlist such as HLS is queued as one stream. Remote URIs
            // become stations, local ones become stream items with the format's MIME type, and any
            // children are marked as HLS.
            if (playlist == null || playlist.isSegmented()) {
                // Use segmented playlist (eg HLS) as a single stream data source
                ParentMediaItem item;
                if (UriUtils.isNonLocal(uri)) {
                    item = StationFactory.createFromUri((Uri)parcelable);
                } else {
                    item = MyStreamsSource.createItem(uri, type.getMimeType());
                }
                CopyOnWriteArrayList<Item2> children = item.getChildren();
                if (children != null) {
                    for (Item2 it : children) {
                        it.setCodec(FileFormat.M3U8_HLS);
                        it.setMimeType("application/vnd.apple.mpegurl");
                    }
                }

                return MediaQueue.createQueueFromList(Collections.singletonList(item), netStream.getName(), null);
            }

        } catch (Exception e) {
            Logger2.logError("RIU", e);
            return null;
        }

        final List<Playlist.Item2> parsedItems = playlist.getItems();
        final List<BaseMediaItem> items = new ArrayList<>(parsedItems.size());
        for (Playlist.Item2 it : parsedItems) {
            // Only the first source of each entry is used; entries without sources or with an
            // unparsable URL are skipped.
            if (it.sources.size() > 0) {
                final Playlist.Source source = (Playlist.Source) it.sources.get(0);
                Uri playlistUri = UriUtils.parseUri(source.url);
                if (playlistUri == null) {
                    continue;
                }
                final String scheme = playlistUri.getScheme();
                final BaseMediaItem playItem;
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    // Http URLs can be added to stations list
                    playItem = StationFactory.createFromUri(playlistUri);
                } else {
                    // Non-http URLs are treated as files directly
                    playItem = MyStreamsSource.createItem(playlistUri, null);
                }
                if (playItem != null) {
                    String title = it.title;
                    // Untitled entries show their URI as the title.
                    if (title == null || title.isEmpty()) {
                        title = playlistUri.toString();
                    }
                    playItem.setTitle(title);
                    items.add(playItem);
                }
            }
        }

        // A playlist with no usable entries returns null, which again sends getSharedMedia to the
        // plain-item path.
        if (items.size() == 0) {
            return null;
        }

        return MediaQueue.createQueueFromList(items,netStream.getName(), null);
    }

    /**
     * ACTION_VIEW uses the intent data, while SEND and SEND_MULTIPLE search the extras. Any other
     * action leaves the list empty, and the method returns null. countHolder and outIsPlaylist are
     * optional outputs and may be null.
     */
    public static Intent buildPlayIntent(Context context, Intent intent, SyncHolders.IntCounter countHolder, AtomicBoolean outIsPlaylist) {
        ArrayList<Uri> uris = new ArrayList<>();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // extractStreams can return null, which the null check below handles.
            ArrayList uris2 = extractStreams(intent.getExtras());
            uris = uris2;
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> processed = extractStreams(intent.getExtras());
            uris = processed;
        }

        if (uris != null && uris.size() >= 1) {

            for (Object object : uris) {
                // Permission is taken only when the sender granted a persistable permission; a
                // failure is logged and passed to assertFailWithCause.
                if (object instanceof Uri && ((intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) > 0)) {
                    try {
                        ContentApplication.getAppContext().getContentResolver().takePersistableUriPermission((Uri) object, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Logger2.log("RIU","RIU[83]: " + e.toString());
                        ContentApplication.assertFailWithCause(e);
                    }
                }
            }

            Intent dialogIntent = new Intent(context, MusicService.class);
            dialogIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            dialogIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            dialogIntent.setType(intent.getType());

            // Playlist detection runs only for exactly one URI, using the intent's MIME type and
            // the URI path; with several URIs, outIsPlaylist is left unchanged.
            if (outIsPlaylist != null && uris.size() == 1) {
                final Object object = uris.get(0);
                String path = null;
                if (object instanceof Uri) {
                    path = ((Uri) object).getPath();
                }

                final String mime = intent.getType();
                FileFormat format = FileFormat.fromMimeOrExtension(mime, path);
                final boolean isPlaylist = format.isPlaylist();
                outIsPlaylist.set(isPlaylist);
            }

            if (countHolder != null) {
                // Reports how many URIs were forwarded, for example 1 for a single link shared as
                // text.
                countHolder.setValue(uris.size());
            }

            return dialogIntent;
        }

        return null;
    }
}
