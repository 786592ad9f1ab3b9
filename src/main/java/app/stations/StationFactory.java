/*
 * Makes a playable stream item for a network URL by handing it to the streams source with no
 * further details.
 */
package app.stations;

import android.net.Uri;

import app.media2.LocalMediaItem;
import app.streams.MyStreamsSource;

/**
 * Makes the playable item for a network stream URL found in a shared playlist or HLS link: a
 * stream item of the app's own streams source, whose type is read from the stream when it opens.
 */
public class StationFactory {
    public static LocalMediaItem createFromUri(Uri uri) {
        return MyStreamsSource.createItem(uri, null);
    }
}
