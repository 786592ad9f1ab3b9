/*
 * A single shared Transformation that returns each resource unchanged and adds nothing to the disk
 * cache key.
 */
package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import app.image2.Transformation;
import pool.BytesSource;

public final class PassThroughTransformation implements Transformation {
    private static final Transformation INSTANCE = new PassThroughTransformation();

    private PassThroughTransformation() {
    }

    public static  PassThroughTransformation getInstance() {
        // The field is typed as the interface but always holds this class, so the cast succeeds.
        return (PassThroughTransformation)INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

    @Override
    public BytesSource transform(Context context, BytesSource resource, int outWidth, int outHeight) {
        return resource;
    }
}
