/*
 * Adapts java.net.URL models to the loader registered for UrlModel to InputStream. Each URL is
 * wrapped in a new UrlModel and passed to the delegate with width, height and options unchanged.
 */
package app.loader;

import java.io.InputStream;
import java.net.URL;

import app.image2.Options;

import image.loader.ModelLoader;
import image.loader.ModelLoaderFactory;
import image.loader.MultiModelFactory;
import image.loader.UrlModel;

public class UrlLoader implements ModelLoader<URL, InputStream> {
    private final ModelLoader<UrlModel, InputStream> delegate;

    public UrlLoader(ModelLoader<UrlModel, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean handles(URL url) {
        // Accepts every URL; whether the request can actually be served is decided by the
        // delegate.
        return true;
    }

    @Override
    public LoadData<InputStream> buildLoadData(URL url, int width, int height, Options options) {
        return this.delegate.buildLoadData(new UrlModel(url), width, height, options);
    }

    public static class Factory implements ModelLoaderFactory<URL, InputStream> {
        @Override
        public ModelLoader<URL, InputStream> build(MultiModelFactory multiFactory) {
            // The delegate is looked up from the multi-model factory once, when the loader is
            // built, not on each request.
            return new UrlLoader(multiFactory.build(UrlModel.class, InputStream.class));
        }
    }
}
