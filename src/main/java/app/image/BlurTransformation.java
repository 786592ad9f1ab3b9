/*
 * Glide bitmap transformation that blurs each image with RenderScript's intrinsic blur. The
 * factory wraps an ExceptionInInitializerError from RenderScript setup in a checked Exception.
 * transform copies the source into a mutable ARGB_8888 bitmap, blurs it from an input Allocation
 * into an output one, and writes the output back into that copy.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import app.ads.RenderScriptHelper;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class BlurTransformation extends BitmapTransformation {
    private float radius;
    private RenderScript renderScript;

    private BlurTransformation(Context context, float radius) {
        this.renderScript = RenderScriptHelper.createRenderScript(context);
        this.radius = radius;
    }

    /**
     * Callers get a checked Exception instead of an Error, and it keeps the message and cause of
     * the initializer failure.
     */
    public static BlurTransformation create(Context context, float radius) throws Exception {
        try {
            return new BlurTransformation(context, radius);
        } catch (ExceptionInInitializerError error) {
            throw new Exception(error.getMessage(), error.getCause());
        }
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        // The copy leaves the source bitmap unchanged and gives the 8888 layout that the U8_4
        // element of the blur expects. outWidth and outHeight are ignored, so the size stays the
        // same.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Allocation input = Allocation.createFromBitmap(this.renderScript, mutableBitmap, Allocation.MipmapControl.MIPMAP_FULL, 128);
        Allocation output = Allocation.createTyped(this.renderScript, input.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(this.renderScript, Element.U8_4(this.renderScript));
        blur.setInput(input);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25 and throws for values outside
        // that range.
        blur.setRadius(this.radius);
        blur.forEach(output);
        output.copyTo(mutableBitmap);
        return mutableBitmap;
    }
}
