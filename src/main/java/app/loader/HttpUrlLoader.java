/*
 * Builds load data for any UrlModel by wrapping it in an HttpUrlFetcher that uses the TIMEOUT
 * option. A ModelCache maps each model to the first equal instance seen, so repeated requests
 * reuse that instance as both key and fetcher input. The factory creates the cache once and hands
 * it to every loader it builds.
 */
package app.loader;

import java.io.InputStream;

import app.image2.Option;
import app.image2.Options;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import image.loader.ModelCache;
import image.loader.ModelLoader;
import image.loader.ModelLoaderFactory;
import image.loader.MultiModelFactory;
import image.loader.UrlModel;

public class HttpUrlLoader implements ModelLoader<UrlModel, InputStream> {

    /**
     * buildLoadData casts this option's value to Integer, so any value stored for it must be an
     * Integer.
     */
    public static final Option TIMEOUT = Option.withDefault("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);
    private final ModelCache modelCache;

    public HttpUrlLoader(ModelCache modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public boolean handles(UrlModel model) {
        return true;
    }

    @Override
    public LoadData<InputStream> buildLoadData(UrlModel model, int width, int height, Options options) {
        UrlModel result = model;
        ModelCache cache = modelCache;
        // On a miss the model is stored as its own value, so the next equal model gets this
        // instance back. Width and height are fixed at 0, so the requested size never splits cache
        // entries.
        if (cache != null) {
            UrlModel cachedUrl = (UrlModel) cache.get(model, 0, 0);
            if (cachedUrl == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                result = cachedUrl;
            }
        }
        int timeout = (Integer) options.getOptionValue(TIMEOUT);
        return new ModelLoader.LoadData<>(result, new HttpUrlFetcher(result, timeout));
    }

    public static class Factory implements ModelLoaderFactory<UrlModel, InputStream> {

        /**
         * Created once per factory and shared by every loader that factory builds.
         */
        private final ModelCache modelCache = new ModelCache(500L);

        @Override
        public ModelLoader<UrlModel, InputStream> build(MultiModelFactory multiFactory) {
            return new HttpUrlLoader(modelCache);
        }
    }
}
