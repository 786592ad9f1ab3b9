/*
 * Abstract application base that turns static calls from activities, services and the drawer into
 * calls on subclass hooks, and holds a lazily built verification task and a shared MediaRouter.
 * The verification task checks, in order, a hash built from the package name against allowed app
 * hashes and the SignatureHasher hash against allowed store hashes. A failure reports a numbered
 * diagnostic, schedules a delayed task through ClassicalGenres and stops. Installs not from the
 * Play Store and debuggable builds are then checked against allowed device IDs. Most static
 * helpers resolve the BaseApplication from an Application or context and forward to an abstract
 * method; several return quietly when the application is of another type.
 */
package app.media3;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouter;

import com.evdelin.activity.FullScreenImageActivity;

import java.util.Locale;

import app.ContentApplication;
import app.media.Listing;
import app.media.Session;
import app.player.ClassicalGenres;
import app.util.SignatureHasher;

public abstract class BaseApplication extends ContentApplication {

    /**
     * Created on first request by getMediaRouter while holding the class lock; volatile so other
     * threads see the assigned router.
     */
    private volatile MediaRouter mediaRouter;

    /**
     * Builds the verification Runnable on the first call and caches it in verificationTask; later
     * calls return the same instance. Nothing here runs it.
     */
    public Runnable getVerificationTask() {
        if (verificationTask == null) {
            verificationTask = new Runnable() {
                @Override
                public void run() {
                    // The expected hash comes from md5Hex over the package name followed by a
                    // fixed suffix, so it changes with the package name.
                    String data = getPackageName() + "5479898";
                    String expectedSignatureHash = SignatureHasher.getInstance().md5Hex(data.getBytes());
                    String installerSignatureHash = SignatureHasher.getInstance().getHash();
                    boolean appVerified = false;

                    // Any exact match in the subclass list passes; an empty array can never pass.
                    for (String hash : getAllowedAppHashes()) {
                        if (hash.equals(expectedSignatureHash)) {
                            appVerified = true;
                            break;
                        }
                    }

                    // Code 1 is reported with no extra data, and the installer and device checks
                    // are skipped.
                    if (!appVerified) {
                        reportDiagnostic(1, null);
                        ClassicalGenres.postDelayedTask(1, false);
                        return;
                    }

                    boolean installVerified = false;

                    // This check uses the hash already held by SignatureHasher, not one computed
                    // here.
                    for (String hash : getAllowedStoreHashes()) {
                        if (hash.equals(installerSignatureHash)) {
                            installVerified = true;
                            break;
                        }
                    }

                    // Code 2 is reported and postDelayedTask gets a different flag than for code
                    // 1; the later checks are skipped.
                    if (!installVerified) {
                        reportDiagnostic(2, null);
                        ClassicalGenres.postDelayedTask(2, true);
                        return;
                    }

                    final Context context = ContentApplication.getAppContext();
                    // getInstallerPackageName returns null when the installer is unknown, and that
                    // case is handled like any non-Play installer.
                    final String installerPackageName = context
                            .getPackageManager()
                            .getInstallerPackageName(context.getPackageName());

                    // Installs from outside the Play Store are only reported, not blocked
                    if (installerPackageName == null || !installerPackageName.startsWith("com.android.vending")) {
                        // Listed device IDs are exempt from the code 3 report, which carries the
                        // installer name, possibly null, in its signature field.
                        final String androidId = Settings.Secure.getString(getApplicationContext()
                                .getContentResolver(), Settings.Secure.ANDROID_ID);
                        boolean deviceAllowed = false;

                        for (String id : getAllowedDeviceIds()) {
                            if (id.equals(androidId)) {
                                deviceAllowed = true;
                                break;
                            }
                        }

                        if (!deviceAllowed) {
                            reportDiagnostic(3, installerPackageName);
                        }
                    }

                    // FLAG_DEBUGGABLE marks a debuggable build; this check runs whether or not a
                    // code 3 report was made above.
                    final boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                    if (isDebug) {
                        boolean deviceAllowed = false;
                        final String androidId = Settings.Secure.getString(getApplicationContext()
                                .getContentResolver(), Settings.Secure.ANDROID_ID);

                        for (String id : getAllowedDeviceIds()) {
                            if (id.equals(androidId)) {
                                deviceAllowed = true;
                                break;
                            }
                        }

                        // An unlisted device on a debuggable build gets code 4 and a delayed task;
                        // a listed device passes silently.
                        if (!deviceAllowed) {
                            reportDiagnostic(4, null);
                            ClassicalGenres.postDelayedTask(4, true);
                        }
                    }
                }

            };
        }
        return verificationTask;
    }

    protected abstract String[] getAllowedAppHashes();

    protected abstract String[] getAllowedDeviceIds();

    protected abstract String[] getAllowedStoreHashes();

    /**
     * Joins code, signature, instance id, version code, API level, brand/model/product and locale
     * with colons and sends the result as a TTF error event. Example: code 2 with a null signature
     * gives an entry starting "2:null:".
     */
    private void reportDiagnostic(int code,String signature) {
        String entry = (code + ":"
                + signature + ":"
                + getInstanceId() + ":"
                + "v"
                + getVersionCode() + ":"
                + "API"
                + Build.VERSION.SDK_INT + ":"
                + Build.BRAND + "/"
                + Build.MODEL + "/"
                + Build.PRODUCT + ":"
                + Locale.getDefault().toString());

        trackErrorEvent(getInstance(), "TTF", entry);
    }

    /**
     * Cache for getVerificationTask; null until the first call.
     */
    private Runnable verificationTask = null;

    protected abstract Class getDefaultActivityClass();

    protected abstract void onBinderAttached(IBinder binder);

    public abstract void onPlaybackChanged(Session session, boolean success);

    protected abstract Class getSettingsActivityClass();

    public abstract Class getServiceClass();

    public abstract WidgetProviderBase createWidgetProvider(Application application);

    public abstract String getBuildVariant();

    public abstract void initialize();

    public abstract boolean isEnabled();

    public abstract void onActivityStarted(AppCompatActivity activity);

    public abstract void onContextReady(Context context);

    public abstract void onPlaybackRequested(AppCompatActivity activity,Listing item);

    public abstract void onViewAttached(AppCompatActivity activity,
                                        View view,
                                        String data,
                                        boolean currentPlaylist);

    public abstract void onActivityPaused(AppCompatActivity activity);

    public abstract void onContextConfigured(Context context, int eventId);

    public abstract long getStartupTime();

    public abstract void restart(Context context);

    /**
     * Another Application type triggers assertFail and the binder is dropped.
     */
    public static void bindService(Application app,IBinder binder){
        if(!(app instanceof BaseApplication)){
            ContentApplication.assertFail();
            return;
        }

        ((BaseApplication)app).onBinderAttached(binder);
    }

    /**
     * getInstance2 casts the application context, so an app context of another type throws
     * ClassCastException here.
     */
    public static Class getActivityClass(){
        return getInstance2().getDefaultActivityClass();
    }

    public static void relaunch(){
        getInstance2().restart(getAppContext());
    }

    /**
     * Another Application type triggers assertFail and returns null.
     */
    public static Class getActivityClassFor(Application app){
        if(!(app instanceof BaseApplication)){
            ContentApplication.assertFail();
            return null;
        }
        return ((BaseApplication)app).getSettingsActivityClass();

    }

    /**
     * Unlike bindService, another Application type just returns null, with no assertFail.
     */
    public static WidgetProviderBase getWidgetProvider(Application app){
        if(!(app instanceof BaseApplication)){
            return null;
        }
        return ((BaseApplication)app).createWidgetProvider(app);

    }

    public static void attachActivity(AppCompatActivity activity){
        Application app = activity.getApplication();
        if(!(app instanceof BaseApplication)){
            return;
        }
        ((BaseApplication)app).onActivityStarted(activity);
    }

    public static void setPlaybackItem(AppCompatActivity activity,Listing listing){
        Application app = activity.getApplication();
        if(!(app instanceof BaseApplication)){
            return;
        }
        ((BaseApplication)app).onPlaybackRequested(activity,listing);
    }

    public static void onActivityView(AppCompatActivity activity,
                                      View dataView,
                                      String userData,
                                      boolean userFlag){
        Application app = activity.getApplication();
        if(!(app instanceof BaseApplication)){
            return;
        }
        ((BaseApplication)app).onViewAttached(activity,dataView,userData,userFlag);
    }

    /**
     * Casts with no type check, so an application of another type throws ClassCastException;
     * onContextEvent below does the same.
     */
    public static void initContext(Context context){
        ((BaseApplication)context.getApplicationContext()).onContextReady(context);
    }

    public static void onContextEvent(Context context, int eventId){
        ((BaseApplication)context.getApplicationContext()).onContextConfigured(context, eventId);
    }

    /**
     * Forwards to the subclass onActivityPaused hook; another Application type is ignored.
     */
    public static void onActivityResumed(AppCompatActivity activity){
        Application app = activity.getApplication();
        if(!(app instanceof BaseApplication)){
            return;
        }
        ((BaseApplication)app).onActivityPaused(activity);
    }

    /**
     * A null app context gives null; a non-null context of another type makes the cast throw.
     */
    public static BaseApplication getInstance2(){
        BaseApplication instance2 = (BaseApplication) getAppContext();
        return instance2;
    }

    /**
     * A null activity is ignored; otherwise the image URI, shared view and transition name go to
     * FullScreenImageActivity.launch.
     */
    public void openFullScreenImage(androidx.fragment.app.FragmentActivity activity, String URI, View sharedImageView, String imageTransitionName) {
        if(activity == null) {
            return;
        }
        FullScreenImageActivity.launch(activity, URI, sharedImageView, imageTransitionName);
    }

    /**
     * The class lock makes the MediaRouter get created at most once, from the application context.
     * Returns null when no BaseApplication instance is available.
     */
    public static MediaRouter getMediaRouter() {
        synchronized(BaseApplication.class) {
            BaseApplication instance = getInstance2();
            if (instance != null) {
                if (instance.mediaRouter == null) {
                    instance.mediaRouter = MediaRouter.getInstance(instance.getApplicationContext());
                }

                return instance.mediaRouter;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
