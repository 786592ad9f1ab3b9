/*
 * Holds one artwork entry as a Playable: a UriSpec for the image, a caption reported as its URL, a
 * title and a length, all behind synchronized getters and setters. Its load method either rewrites
 * the artwork URI in place for playback, pointing it at the local server or the proxy, or hands
 * the spec to the media library provider together with the caller's promise.
 */
package app.media2;

import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Playable;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;
import app.ContentApplication;

import android.net.Uri;

import media.library.MediaStoreProvider;

public class ArtworkItem implements Playable {
    private String caption;
    private UriSpec artwork;
    /**
     * getLength reports -2 until setSize supplies a value.
     */
    private long size = -2;
    private String title;

    public ArtworkItem(UriSpec artwork, String name, String title) {
        this.artwork = artwork;
        this.caption = name;
        this.title = title;
    }

    @Override
    public synchronized UriSpec getArtwork() {
        return artwork;
    }

    @Override
    public synchronized void setArtwork(UriSpec uriAndHeaders) {
        artwork = uriAndHeaders;
    }

    @Override
    public synchronized String getTitle() {
        return title;
    }

    @Override
    public synchronized void setLabel(String label) {
        caption = label;
    }

    @Override
    public synchronized String getUrl() {
        // The URL reported here is the caption passed as name to the constructor or later set
        // through setLabel.
        return caption;
    }

    @Override
    public synchronized long getLength() {
        return size;
    }

    public synchronized void setSize(long size) {
        this.size = size;
    }

    // for playback the artwork URI is rewritten to the local server or the proxy, otherwise it is resolved by the provider
    @Override
    public void load(MediaLibraryProvider context, SyncHolders.ObjectRef promise, boolean forPlayback) {
        if (forPlayback) {
            if (MediaStoreProvider.isLocalhostUri(artwork.getUri())) {
                // withAuthorityIfHttp may return null, in which case the URI is left unchanged; on
                // success the UriSpec object itself is mutated, so anyone holding the same spec
                // sees the new authority.
                Uri httpCacheUrl = UriUtils.withAuthorityIfHttp(artwork.getUri(), MediaStoreProvider.getLocalServerUrl());
                if (httpCacheUrl != null) {
                    artwork.setUri(httpCacheUrl);
                }
            } else {
                if (ContentApplication.assertionsEnabled()) {
                    String path = artwork.getUri().getPath();
                    ContentApplication.checkAssertion(path != null && path.startsWith("/t/"));
                    ContentApplication.checkAssertion(!artwork.getUri().toString().startsWith("http://localhost"));
                }
                Uri httpCacheUrl = UriUtils.withAuthorityIfHttp(artwork.getUri(), MediaStoreProvider.getProxyUrl());
                if (httpCacheUrl != null) {
                    artwork.setUri(httpCacheUrl);
                }
            }
        } else {
            // Outside playback no rewriting happens here; the provider receives the current
            // artwork spec along with the caller's promise.
            context.resolveUriInPlace(getArtwork(), promise);
        }
    }
}
