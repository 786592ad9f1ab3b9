/*
 * Static helpers for stream requests: one gives a URI a usable path, the others probe an ICY
 * header map.
 */
package app.stream;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public abstract class StreamUtils {
    public static Uri ensurePath(Uri uri) {
        String path = uri.getPath();
        if (path != null && !path.isEmpty()) {
            if (!path.equals("/")) {
                return uri;
            }
        }
        // Null, empty or root paths are replaced and the rest of the URI is kept, so a URI with
        // path "/" gets "/streampath".
        return uri.buildUpon().path("/streampath").build();
    }

    public static boolean hasIcyAudioInfo(Map icy2) {
        if (icy2 == null) {
            return false;
        }
        return (icy2.get("icy-audio-info") != null) || (icy2.get("icy-pub") != null);
    }

    public static boolean hasShoutcastNotice(Map icy2) {
        if (icy2 == null) {
            return false;
        }
        // Entries are strings; nulls are skipped, and the first entry starting with the
        // case-sensitive prefix ends the scan.
        List list = (List) icy2.get("icy-notice2");
        boolean found = false;
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                String string = (String) list.get(i);
                if (string != null) {
                    if ((string.startsWith("SHOUTcast"))) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }
}
