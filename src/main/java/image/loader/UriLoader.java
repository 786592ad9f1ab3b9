/*
 * Turns Uri models with a file, android.resource or content scheme into load data keyed on the
 * Uri. The fetcher comes from the UriFetcherFactory passed to the constructor. Each of the three
 * nested factories builds a UriLoader with itself as that factory, so they differ only in the
 * DataFetcher type they create from their ContentResolver and the Uri.
 */
package image.loader;

import android.content.ContentResolver;
import android.net.Uri;

import app.image2.Options;

import com.bumptech.glide.load.data.DataFetcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import key.ObjectKey;

public class UriLoader implements ModelLoader {
    /**
     * This is a fixed, unmodifiable scheme list. A Uri with any other scheme, or with no scheme
     * (getScheme returning null), is not handled.
     */
    private static final Set supportedSchemes = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"file", "android.resource", "content"})));
    private final UriFetcherFactory uriFetcherFactory;

    public UriLoader(UriFetcherFactory uriFetcherFactory) {
        this.uriFetcherFactory = uriFetcherFactory;
    }

    @Override
    public boolean handles(Object model) {
        // The cast is unchecked, so a model that is not a Uri throws ClassCastException instead of
        // returning false.
        return isSupportedUri((Uri) model);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataForUri((Uri) model, width, height, options);
    }

    public ModelLoader.LoadData buildLoadDataForUri(Uri uri, int width, int height, Options options) {
        // Size and options reach neither the key nor the fetcher, so the key depends only on the
        // Uri.
        return new ModelLoader.LoadData(new ObjectKey(uri), uriFetcherFactory.buildFetcher(uri));
    }

    public boolean isSupportedUri(Uri uri) {
        return supportedSchemes.contains(uri.getScheme());
    }

    public final static class FileDescriptorFactory implements ModelLoaderFactory, UriFetcherFactory {
        private final ContentResolver contentResolver;

        public FileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader build(MultiModelFactory multiFactory) {
            return new UriLoader(this);
        }

        @Override
        public DataFetcher buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.a_2(contentResolver, uri);
        }
    }

    public static class StreamFactory implements ModelLoaderFactory, UriFetcherFactory {
        private final ContentResolver contentResolver;

        public StreamFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader build(MultiModelFactory multiFactory) {
            return new UriLoader(this);
        }

        @Override
        public DataFetcher buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.i_2(contentResolver, uri);
        }
    }

    public static class ThumbnailFactory implements ModelLoaderFactory, UriFetcherFactory {
        private final ContentResolver contentResolver;

        public ThumbnailFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public ModelLoader build(MultiModelFactory multiFactory) {
            return new UriLoader(this);
        }

        @Override
        public DataFetcher buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.n_2(contentResolver, uri);
        }
    }

    /**
     * Lets one UriLoader class serve different data types: the loader decides whether a Uri is
     * handled and how it is keyed, while this factory decides what kind of fetcher reads it.
     */
    public interface UriFetcherFactory {
        DataFetcher buildFetcher(Uri uri);
    }
}
