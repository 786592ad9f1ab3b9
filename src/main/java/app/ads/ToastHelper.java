/*
 * Wraps Android Toasts so that showing one cancels the previous one shown through this class. show
 * goes through showInternal, which cancels the toast held in the static weak reference, records
 * itself there and then shows its own Toast. The static helpers build a short or custom-length
 * toast and show it at once.
 */
package app.ads;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

// Custom toast with cancellation policy
public class ToastHelper {    
    /**
     * The reference is weak, so the wrapper of a finished toast can be garbage collected, after
     * which get returns null and nothing is cancelled. volatile makes each new reference visible
     * across threads.
     */
    private static volatile WeakReference currentInstance;
    
    private Toast toast;
    
    private ToastHelper(Toast toast) {
        if (null == toast) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        }
        this.toast = toast;
    }

    private static ToastHelper getCurrent() {
        WeakReference current = currentInstance;
        return null == current ? null : (ToastHelper)current.get();
    }    

    public static ToastHelper makeText(Context context, int resId, int duration) {
        return new ToastHelper(Toast.makeText(context, resId, duration));
    }

    public static ToastHelper makeTextFromCharSequence(Context context, CharSequence text, int duration) {
        return new ToastHelper(Toast.makeText(context, text, duration));
    }

    private static void setCurrent(ToastHelper boast) {
        currentInstance = new WeakReference(boast);
    }
    
    public static void showResource(Context context, int resId) {
        makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
    
    public static void showText(Context context, CharSequence text) {
        makeTextFromCharSequence(context, text, Toast.LENGTH_SHORT).show();
    }    
    
    public static void showTextFor(Context context, CharSequence text, int duration) {
        makeTextFromCharSequence(context, text, duration).show();
    }    
    
    /**
     * Close the view if it's showing, or don't show it if it isn't showing
     * yet.
     */
    public void cancel() {
        toast.cancel();
    }
    
    public void show() {
        showInternal(true);
    }
    
    /**
     * When cancelCurrent is false the previous toast keeps showing, but this one still becomes
     * current, so the next show cancels it.
     */
    public void showInternal(boolean cancelCurrent) {
        if(cancelCurrent) {
            ToastHelper current = ToastHelper.getCurrent();
            if (null != current) current.cancel();
        }
        setCurrent(this);
        toast.show();
    }
}
