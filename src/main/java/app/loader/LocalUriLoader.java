/*
 * Loads thumbnail streams for video content URIs. handles accepts only video URIs. buildLoadData
 * returns a video ThumbFetcher keyed by the URI only when the requested size counts as a thumbnail
 * size and the VideoDecoder frame-time option is -1; otherwise it returns null.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import app.image2.Options;

import image.decoder.VideoDecoder;
import image.key.ObjectKey;
import image.loader.ModelLoader;
import image.loader.ModelLoaderFactory;
import image.loader.MultiModelFactory;
import image.thumbnail.MediaStoreUtil;
import image.thumbnail.ThumbFetcher;

import java.io.InputStream;

public class LocalUriLoader implements ModelLoader<Uri, InputStream> {

    private final Context context;

    public LocalUriLoader(Context context) {
        // Keeps the application context derived from the one passed in, not the caller's context
        // itself.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isVideoUri(uri);
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri model, int width, int height, Options options) {
        if (MediaStoreUtil.isThumbnailSize(width, height) && isTimestampNotSet(options)) {
            return new ModelLoader.LoadData<>(new ObjectKey(model), ThumbFetcher.buildVideoFetcher(this.context, model));
        }
        return null;
    }

    /**
     * True only when the frame-time option is present and equals -1. A missing option gives false,
     * which makes buildLoadData return null.
     */
    private boolean isTimestampNotSet(Options options) {
        Long videoFrameStamp = (Long) options.getOptionValue(VideoDecoder.FRAME_TIME);
        return videoFrameStamp != null && videoFrameStamp == -1L;
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            // The factory stores the context as given; each loader it builds converts it to the
            // application context.
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelFactory multiFactory) {
            return new LocalUriLoader(this.context);
        }
    }
}
