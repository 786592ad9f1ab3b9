/*
 * Static wrappers around Glide load resource ids, drawables and Uris into ImageViews, with an
 * optional disk cache strategy, transformation, placeholder or request listener. Other wrappers
 * clear a view or Glide's caches. Each loader returns without doing anything when the target view
 * is null, and the transform variants fall back to the plain loader when no transformation is
 * given. ImageLoadListener records the string form of each Uri that fails to load in a map that is
 * either supplied or shared.
 */
package app.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.concurrent.ConcurrentHashMap;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

public abstract class GlideHelper {

    public static class ImageLoadListener implements RequestListener {

        /**
         * This is the shared instance that reset() hands out; its map starts empty and is cleared
         * on every reset.
         */
        private static final ImageLoadListener EMPTY = new ImageLoadListener(new ConcurrentHashMap(0));

        /**
         * The map holds failed Uri strings mapped to Boolean.TRUE; it is volatile so that threads
         * reading it later see a map swapped in by setCache.
         */
        private volatile ConcurrentHashMap cache;

        public ImageLoadListener(ConcurrentHashMap concurrentHashMap) {
            this.cache = concurrentHashMap;
        }

        /**
         * Every call returns the same shared listener, so clearing here also empties the failure
         * record seen by all earlier callers of reset.
         */
        public static ImageLoadListener reset() {
            ImageLoadListener listener = EMPTY;
            listener.cache.clear();
            return listener;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // Glide passes the resource as an Object. The loads in this class request Drawables,
            // so it is cast to Drawable and passed to the overridable hook.
            return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
        }

        public ConcurrentHashMap getCache() {
            return this.cache;
        }

        /**
         * The default returns false, which tells Glide to go on and set the resource on the
         * target; a subclass returns true to handle it itself.
         */
        public boolean handleDrawable(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }

        public void setCache(ConcurrentHashMap concurrentHashMap) {
            this.cache = concurrentHashMap;
        }

        // Remembers the Uri of every image that failed to load
        @Override
        public boolean onLoadFailed(GlideException failure, Object model, Target target, boolean isFirstResource) {
            // Only Uri models are recorded, keyed by toString(). Returning false still lets Glide
            // go on to notify the target of the failure.
            if (model instanceof Uri) {
                this.cache.put(model.toString(), Boolean.TRUE);
            }
            return false;
        }
    }

    public static void clear(View view) {
        if (view != null) {
            Glide.with(view.getContext()).clear(view);
        }
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it, so the disk clear
     * runs on a new thread that is not joined. The method returns before the disk cache is empty.
     */
    public static void clearCache(final Context context) {
        Glide.get(context).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    public static void loadResource(Context context, int resId, ImageView imageView) {
        if (imageView != null) {
            Glide.with(context).load(resId).into(imageView);
        }
    }

    public static void loadResourceWithTransform(Context context, int resId, ImageView imageView, BitmapTransformation transformation) {
        if (imageView != null) {
            if (transformation == null) {
                loadResource(context, resId, imageView);
            } else {
                ((RequestBuilder) Glide.with(context).load(resId).transform(transformation)).into(imageView);
            }
        }
    }

    public static void loadDrawable(Context context, Drawable drawable, ImageView imageView) {
        if (imageView != null && drawable != null) {
            Glide.with(context).load(drawable).into(imageView);
        }
    }

    public static void loadUri(Context context, Uri uri, ImageView imageView) {
        if (context != null && imageView != null) {
            Glide.with(context).load(uri).into(imageView);
        }
    }

    public static void loadUriWithOptions(Context context, Uri uri, ImageView imageView, DiskCacheStrategy cacheStrategy) {
        // With raw types, the chained option calls return BaseRequestOptions, so each result is
        // cast back to RequestBuilder before into().
        if (imageView != null) {
            ((RequestBuilder) Glide.with(context).load(uri).diskCacheStrategy(cacheStrategy)).into(imageView);
        }
    }

    public static void loadUriWithOptionsAndTransform(Context context, Uri uri, ImageView imageView, DiskCacheStrategy cacheStrategy, BitmapTransformation transformation) {
        if (imageView != null) {
            if (transformation == null) {
                loadUriWithOptions(context, uri, imageView, cacheStrategy);
            } else {
                ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(uri).diskCacheStrategy(cacheStrategy)).transform(transformation)).into(imageView);
            }
        }
    }

    public static void loadUriWithPlaceholderAndListener(Context context, Uri uri, ImageView imageView, Drawable drawable, ImageLoadListener imageLoadListener) {
        if (imageView != null && context != null) {
            // New options are built on each call, so a placeholder from one load does not carry
            // over to the next. dontAnimate stops the crossfade when the image replaces the
            // placeholder.
            BaseRequestOptions baseOptions = new RequestOptions();
            // A placeholder is set only when a drawable is given; dontAnimate() is applied in both
            // cases.
            RequestOptions options = drawable != null ? (RequestOptions) ((RequestOptions) baseOptions.placeholder(drawable)).dontAnimate() : (RequestOptions) baseOptions.dontAnimate();
            Glide.with(context).load(uri).listener(imageLoadListener).apply(options).into(imageView);
        }
    }
}
