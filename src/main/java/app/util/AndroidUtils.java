/*
 * Static helpers for device queries, share intents, window flags, cache-file I/O and theme
 * lookups, with no mutable state: the only fields are constants fixed at class load. API-dependent
 * helpers choose their behaviour by Build.VERSION.SDK_INT. The cache helpers resolve every path as
 * getCacheDir()/cacheSubDir/fileName, so a file written by writeCacheFile is found by
 * readCacheFile, cacheFileExists and deleteCacheFile given the same arguments; they catch
 * exceptions, log them, report them through trackErrorEvent2 and return null or false instead of
 * throwing. Conditions that should not occur call assertFail and then return a default value.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ContentApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AndroidUtils {
    //-------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------
    private static final String logTag = Logger2.makeTag(AndroidUtils.class);

    public static final boolean isOreoOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    /**
     * True on API level 24 (N) and later, fixed when the class loads.
     */
    public static final boolean isNougatOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

    public static final boolean isApiLevelSupported = true;
    public static final boolean isPlatformSupported = true;

    //-------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------
    public static boolean isNotLowRamDevice(Context context) {
        return !isLowRamDevice(context);
    }

    /**
     * A missing ActivityManager service makes the device count as not low-RAM.
     */
    public static boolean isLowRamDevice(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            return activityManager.isLowRamDevice();
        }

        return false;
    }

    public static boolean isPluggedIn(Context context) {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast, so no unregister is needed.
        Intent batteryIntent =
                context.registerReceiver(
                        null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // No sticky battery broadcast: assert in debug builds and report not plugged in.
        if (batteryIntent == null) {
            ContentApplication.assertFail();
            return false;
        }

        return isChargingFromIntent(context, batteryIntent);
    }

    /**
     * EXTRA_PLUGGED is 0 on battery and a nonzero BATTERY_PLUGGED_* value for AC, USB or wireless;
     * a missing extra defaults to 0, which counts as not charging.
     */
    public static boolean isChargingFromIntent(Context context, Intent batteryIntent) {
        // Are we charging / charged?
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return (plugged != 0);
    }

    /**
     * Plain-text ACTION_SEND carrying the store listing link for this app's package, with subject
     * "<app name> App".
     */
    public static Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String shareMessage = "https://play.google.com/store/apps/details?id=" +
                ContentApplication.getAppPackage();
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                ContentApplication.getAppName() + " " + "App");
        return intent;
    }

    public static Intent createShareIntentWithText(String shareText) {
        // Example: shareText "Hi" becomes "Hi " followed by a newline and the store link; a null
        // shareText becomes "null " through string concatenation.
        String shareMessage = shareText + " ";
        shareMessage +=
                "\nhttps://play.google.com/store/apps/details?id=" +
                ContentApplication.getAppPackage();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                ContentApplication.getAppName() + " " + "App");
        return intent;
    }

    /**
     * The flag acts on this activity's window only; clearing it lets the normal screen timeout
     * resume.
     */
    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            // Keep screen on
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            // Allow screen to be turned off
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The trailing [] makes the return type int[]. Values are copied in key order, since
     * SparseIntArray keeps keys sorted, and the keys are dropped: {5:10, 2:7} gives [7, 10].
     */
    public static int toIntArray(SparseIntArray sparseArray)[] {
        int[] intArray = new int[sparseArray.size()];
        int keyCount = intArray.length;
        for (int keyIdx = 0; keyIdx < keyCount; keyIdx++) {
            intArray[keyIdx] = sparseArray.valueAt(keyIdx);
        }
        return intArray;
    }

    /**
     * Debug builds only: asserts that the caller passed an application-level context rather than
     * an Activity, FragmentActivity or Service; other builds return at once.
     */
    public static void logContextType(Context context) {
        if (!ContentApplication.assertionsEnabled()) { return; }

        //noinspection ConstantConditions
        ContentApplication.checkAssertion(!(context instanceof Activity));
        ContentApplication.checkAssertion(!(context instanceof FragmentActivity));
        ContentApplication.checkAssertion(!(context instanceof Service));
    }

    public static File getExternalDir(Context context, String subdirName) throws IOException {
        // Index 0 below is the primary external storage entry for app-specific files.
        File[] getFilesDirs = context.getExternalFilesDirs(null);
        if (getFilesDirs == null || getFilesDirs.length < 1) {
            throw new IOException("AU:323");
        }

        File getFilesDir = new File(getFilesDirs[0], subdirName);
        if (getFilesDir.exists() == false && getFilesDir.isDirectory() == false) {
            // mkdir creates one level only, so the parent directory must already exist; failure
            // surfaces as IOException.
            if (getFilesDir.mkdir() == false) {
                throw new IOException("AU:332");
            }
        }
        return getFilesDir;
    }

    /**
     * Existence is tested by opening the asset: any IOException, including not-found, gives false,
     * and an opened stream is closed in the finally block.
     */
    public static boolean assetExists(Context context, String assetFileName) {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream stream = null;
        try {
            stream = assetManager.open(assetFileName);
        }
        catch (IOException io_ex) {
            io_ex.printStackTrace();
            return false;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException io_ex) {
                    io_ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Returns the whole file, or null when the subdirectory or file is missing, when the file is
     * larger than maxSizeIn bytes, or on any exception.
     */
    public static byte[] readCacheFile(
            Context context, String cacheSubDir, String fileName, long maxSizeIn) {
        try {
            File rootDir = new File(context.getCacheDir(), cacheSubDir);
            if (!rootDir.isDirectory()) { return null; }

            File cacheFile = new File(rootDir, fileName);
            if (!cacheFile.isFile()) { return null; }

            FileInputStream fis = new FileInputStream(cacheFile);
            long fileSize = cacheFile.length();

            // Example: with maxSizeIn 1024, a 2048-byte file returns null and a 1024-byte file is
            // read.
            if (fileSize > maxSizeIn) {
                return null;
            }
            // The buffer size comes from the file length, cast to int.
            byte[] buffer = new byte[(int)cacheFile.length()];
            fis.read(buffer);
            fis.close();

            return buffer;

        }
        catch (Exception ex) {
            Logger2.error(logTag, ex.toString());
            ContentApplication.trackErrorEvent2(ex);
        }

        return null;
    }

    /**
     * True only when cacheSubDir is a directory and fileName is a regular file inside it; any
     * exception gives false.
     */
    public static boolean cacheFileExists(
            Context context, String cacheSubDir, String fileName) {
        try {
            File rootDir = new File(context.getCacheDir(), cacheSubDir);
            if (!rootDir.isDirectory()) { return false; }

            File cacheFile = new File(rootDir, fileName);
            if (!cacheFile.isFile()) { return false; }

            return true;
        }
        catch (Exception ex) {
            Logger2.error(logTag, ex.toString());
            ContentApplication.trackErrorEvent2(ex);
        }

        return false;
    }

    public static boolean writeCacheFile(Context context, String cacheSubDir, String fileName, byte[] buffer) {
        try {
            File rootDir = new File(context.getCacheDir(), cacheSubDir);
            // mkdirs also creates missing parents; the result is checked again with isDirectory,
            // so a directory that already exists by then still counts as success.
            if (!rootDir.isDirectory()) {
                rootDir.mkdirs();
                if (!rootDir.isDirectory()) {
                    Logger2.error(logTag, "Failed to create dir: " + rootDir.getAbsolutePath());
                    return false;
                }
            }

            File outFile = new File(rootDir, fileName);

            // FileOutputStream truncates an existing file, so the buffer replaces its previous
            // contents.
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(buffer);
            fos.close();
            return true;
        }
        catch (Exception ex) {
            Logger2.error(logTag, ex.toString());
            ContentApplication.trackErrorEvent2(ex);
        }

        return false;
    }

    public static void deleteCacheFile(Context context, String cacheSubDir, String fileName) {
        try {
            File rootDir = new File(context.getCacheDir(), cacheSubDir);
            // A missing directory or file makes this call a silent no-op.
            if (!rootDir.isDirectory()) { return; }

            File outFile = new File(rootDir, fileName);
            if (!outFile.isFile()) { return; }

            outFile.delete();
        }
        catch (Exception ex) {
            Logger2.error(logTag, ex.toString());
            ContentApplication.trackErrorEvent2(ex);
        }
    }

    // -------------------------------------------------------------------
    // Methods: Multi-API Support
    // -------------------------------------------------------------------
    public static boolean isCarMode(Context context) {
        // Without a UiModeManager, assert and report non-car mode.
        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) {
            ContentApplication.assertFail();
            return false;
        }

        int currentModeType = uiModeManager.getCurrentModeType();
        // Only UI_MODE_TYPE_CAR returns true; every other mode type logs and returns false.
        if (currentModeType == Configuration.UI_MODE_TYPE_CAR) {
            Logger2.debug(logTag, "Running in Car mode");
            return true;
        }

        Logger2.debug(logTag, "Running in a non-Car mode");
        return false;
    }

    public static int getThemeColorOrDefault(Context context, int attr) {
        // Delegates with the fixed fallback colour 0xFF0000.
        return getThemeColor(context, attr, 0xFF0000);
    }

    public static int getThemeColorOrFallback(Context context, int attr, int fallbackColor) {
        return getThemeColor(context, attr, fallbackColor);
    }

    public static int getThemeColor(Context context, int attr, int fallbackColor) {
        Resources.Theme theme = context.getTheme();
        // Resolves the single attribute against the current theme; fallbackColor is returned when
        // the theme does not define attr.
        TypedArray arr = theme.obtainStyledAttributes(new int[]{attr});
        if (arr != null) {
            int color = arr.getColor(0, fallbackColor);
            // The TypedArray goes back to the system pool, so it is read before this call and not
            // used after it.
            arr.recycle();
            return color;
        }

        ContentApplication.assertFail();
        return fallbackColor;
    }

    /**
     * From API 31 (S) each PendingIntent must declare mutability: forFuture adds FLAG_MUTABLE,
     * otherwise FLAG_IMMUTABLE; below S the flags come back unchanged. Example:
     * FLAG_UPDATE_CURRENT with forFuture false on S or later gives FLAG_UPDATE_CURRENT |
     * FLAG_IMMUTABLE.
     */
    public static int addPendingIntentFlags(int flags, boolean forFuture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (forFuture) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            else {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
        }

        return flags;
    }

    /**
     * Null when the fragment has no activity or its activity is finishing or destroyed.
     */
    public static FragmentActivity getActivityFromFragment(Fragment fragment) {
        return getActiveActivity(fragment.getActivity());
    }

    @Nullable
    public static FragmentActivity getActiveActivity(FragmentActivity activity) {
        if (activity != null) {
            // An activity counts only when it is neither destroyed nor finishing, so callers skip
            // work on a UI that is being torn down.
            if ((activity.isDestroyed() == false) && (activity.isFinishing() == false)) {
                return activity;
            }
        }

        return null;
    }

    /**
     * Builds a multi-line report: brand/model/product/manufacturer/device/display, then "Android
     * Version: <release> (API=<n>,<abi>,...)", then the default display size and density, then
     * memory figures when ActivityManager is available.
     */
    public static String buildDeviceInfo(AppCompatActivity activity) {
        StringBuilder report = new StringBuilder();
        report.append("Model: ");
        report.append(Build.BRAND).append("/").
                append(Build.MODEL).append("/").
                append(Build.PRODUCT).append("/").
                append(Build.MANUFACTURER).append("/").
                append(Build.DEVICE).append("/").
                append(Build.DISPLAY);
        report.append("\n");

        report.append("Android Version: ");
        report.append(Build.VERSION.RELEASE).append(" (API=");
        report.append(Build.VERSION.SDK_INT);

        if (Build.SUPPORTED_ABIS != null) {
            for (String aString : Build.SUPPORTED_ABIS) {
                report.append(",").append(aString);
            }
        }
        report.append(")");
        report.append("\n");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm =
                (WindowManager)activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        report.append("Display: ").append(displayMetrics.widthPixels).append("x").
                append(displayMetrics.heightPixels).append(" (").append(displayMetrics.densityDpi).append("dpi)");
        report.append("\n");

        ActivityManager activityManager =
                (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            report.append("Memory: ");
            // totalMem, availMem and threshold are in bytes; lowMemory is the system's low-memory
            // flag.
            report.append("Total=").append(memInfo.totalMem).append(", Avail=").append(memInfo.availMem).
                    append(", Threshold=").append(memInfo.threshold).append(", Low=").append(memInfo.lowMemory);
            report.append("\n");
        }

        return report.toString();
    }

    @NonNull
    public static String getDeviceBrand() {
        String deviceBrand = Build.BRAND;
        // Null or empty brand becomes "UNKNOWN", so the @NonNull contract holds.
        if (deviceBrand == null || deviceBrand.isEmpty()) {
            return "UNKNOWN";
        }
        return deviceBrand;
    }

    @NonNull
    public static String getDeviceModel() {
        String deviceModel = Build.MODEL;
        // Null or empty model becomes "UNKNOWN", as for the brand.
        if (deviceModel == null || deviceModel.isEmpty()) {
            return "UNKNOWN";
        }
        return deviceModel;
    }

    public static String getReadMediaPermission() {
        // From API 33 (TIRAMISU), media read access is split by type and this picks the audio
        // permission; older devices use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_AUDIO;
        }

        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
