/*
 * Passes any model object straight through as its own data. handles accepts everything,
 * buildLoadData keys the load on the model through ObjectKey, and the fetcher hands that same
 * object to the callback on the calling thread. One shared loader instance serves every request,
 * and ObjectFactory returns it whatever MultiModelFactory it is given.
 */
package image.loader;

import app.image2.DataSource;
import app.image2.Options;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import key.ObjectKey;

public class ObjectLoader implements ModelLoader {
    private static final ObjectLoader instance = new ObjectLoader();

    public static ObjectLoader getInstance() {
        return instance;
    }

    @Override
    public boolean handles(Object model) {
        return true;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        // Width, height and options are not used, so the key depends only on the model.
        return new ModelLoader.LoadData(new ObjectKey(model), new ObjectDataFetcher(model));
    }

    public static class ObjectFactory implements ModelLoaderFactory {
        private static final ObjectFactory instance = new ObjectFactory();

        public static ObjectFactory getInstance() {
            return instance;
        }

        @Override
        public ModelLoader build(MultiModelFactory multiFactory) {
            return ObjectLoader.getInstance();
        }
    }

    private static class ObjectDataFetcher implements DataFetcher {
        private final Object data;

        ObjectDataFetcher(Object data) {
            this.data = data;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void cleanup() {
        }

        @Override
        public Class getDataClass() {
            // Reports the model's runtime class, so a null model throws NullPointerException here.
            return data.getClass();
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback callback) {
            callback.onDataReady(data);
        }
    }
}
