/*
 * Loads thumbnail streams for image content URIs. handles accepts only image URIs, and
 * buildLoadData returns an image ThumbFetcher keyed by the URI when width and height count as a
 * thumbnail size, or null otherwise.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import app.image2.Options;

import image.key.ObjectKey;
import image.loader.ModelLoader;
import image.loader.ModelLoaderFactory;
import image.loader.MultiModelFactory;
import image.thumbnail.MediaStoreUtil;
import image.thumbnail.ThumbFetcher;

import java.io.InputStream;

public class ThumbnailUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public ThumbnailUriLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isImageUri(uri);
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri model, int width, int height, Options options) {
        // The decision rests on size alone; options are never read here, unlike the video loader.
        if (MediaStoreUtil.isThumbnailSize(width, height)) {
            return new ModelLoader.LoadData<>(new ObjectKey(model), ThumbFetcher.buildImageFetcher(this.context, model));
        }
        return null;
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelFactory multiFactory) {
            return new ThumbnailUriLoader(this.context);
        }
    }
}
