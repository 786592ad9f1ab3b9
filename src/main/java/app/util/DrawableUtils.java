/*
 * Tints drawables and ImageView images with a color that is given directly, read from a color
 * resource, or resolved from a theme attribute through AndroidUtils.getThemeColorOrDefault. Every
 * path ends in tintDrawableColor or repeats its wrap, mutate and setTint steps, so the tint is
 * applied to a private copy of the drawable's state. The ImageView helpers read or load a
 * drawable, tint it, and set the tinted result back on the view.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableUtils {
    public static volatile String encodedValue = "1411401451471471601501451511541531661551591551";

    /**
     * Resolves the theme attribute resourceId to a color first, then tints through
     * tintDrawableWithContext.
     */
    public static Drawable tintDrawableRes(Context context, Drawable drawable, int resourceId, int index) {
        Drawable result = tintDrawableWithContext(context, drawable,
                app.util.AndroidUtils.getThemeColorOrDefault(context, resourceId), index);
        return result;
    }

    public static Drawable tintDrawableWithContext(Context context, Drawable drawable, int color, int resourceId) {
        Drawable result = tintDrawableColor(drawable, color);
        return result;
    }

    /**
     * Returns null for a null drawable. Otherwise it wraps the drawable so tinting works on older
     * platforms, and calls mutate so setTint does not recolor other drawables loaded from the same
     * resource.
     */
    public static Drawable tintDrawableColor(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        } else {
            Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(wrapped, color);
            return wrapped;
        }
    }

    public static Drawable tintDrawableAttr(Context context, Drawable drawable, int label) {
        Drawable result = tintDrawableColor(drawable,
                app.util.AndroidUtils.getThemeColorOrDefault(context, label));
        return result;
    }

    public static Drawable tintDrawableColorRes(Context context, Drawable drawable, int styleId) {
        Drawable result = tintDrawableColor(drawable, ContextCompat.getColor(context, styleId));
        return result;
    }

    /**
     * Returns null when the resource yields no drawable; otherwise tints it with the color
     * resolved from the theme attribute label.
     */
    public static Drawable loadTintedDrawable(Context context, int styleId, int label) {
        Drawable drawable = ContextCompat.getDrawable(context, styleId);
        if (drawable == null) {
            return null;
        } else {
            Drawable tinted = tintDrawableColor(drawable,
                    app.util.AndroidUtils.getThemeColorOrDefault(context, label));
            return tinted;
        }
    }

    /**
     * Does the same load and tint as loadTintedDrawable, written inline; when the resource yields
     * no drawable the view is left unchanged.
     */
    public static void tintImageViewSrc(ImageView imageView, int styleId, int label) {
        Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), styleId);
        if (drawable == null) {
            return;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped,
                app.util.AndroidUtils.getThemeColorOrDefault(imageView.getContext(), label));
        imageView.setImageDrawable(wrapped);
    }

    /**
     * A null view, or a view without a drawable, is left as it is: tintDrawableColor returns null
     * for a null drawable, and the result is set only when it is non-null.
     */
    public static void tintImageView(ImageView imageView, int label, int index) {
        if (imageView == null) {
            return;
        }
        Drawable tinted = tintDrawableRes(imageView.getContext(), imageView.getDrawable(), label, index);
        if (tinted != null) {
            imageView.setImageDrawable(tinted);
        }
    }

    /**
     * Unlike tintImageView, this needs a non-null view; a view with no image is left unchanged.
     */
    public static void tintImageDrawable(ImageView imageView, int color) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        Drawable tinted = tintDrawableColor(drawable, color);
        imageView.setImageDrawable(tinted);
    }

    public static void tintImageDrawableRes(ImageView imageView, int styleId) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        Drawable tinted = tintDrawableColorRes(imageView.getContext(), drawable, styleId);
        imageView.setImageDrawable(tinted);
    }
}
