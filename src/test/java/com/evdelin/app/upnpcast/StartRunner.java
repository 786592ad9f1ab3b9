/*
 * Serves as the shared launcher for the other tests and as a standalone command that renders the
 * first screen. launch prepares the Robolectric environment before it builds the launcher
 * activity: it grants permissions, sets a connected Wi‑Fi network and creates the bindable
 * services. That way, binds and network checks made while the activity starts find something to
 * use. start walks the view tree to print the visible texts and draws the decor view into a PNG.
 * The window size comes from the @Config qualifiers, and native graphics mode makes draw produce
 * real pixels.
 */
package com.evdelin.app.upnpcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: Robolectric builds the manifest's application and launches its launcher
 * activity to resumed, then this prints the texts on screen and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartRunner (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartRunner {

    /**
     * Launches the manifest's launcher activity to resumed and lets the main looper settle. Robolectric
     * creates no service on bindService, so each service of the manifest that the app may bind is created
     * once first and its binders handed to the binds (by component, and the media browser's by its action),
     * as Android would do. The host is on a LAN, not Robolectric's
     * default mobile network, and the user grants the permissions the manifest asks for.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A Wi‑Fi network of subtype 0 that is available and connected replaces Robolectric's
        // default network for the whole test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Names of the app's own services that answer the media browser action are collected
        // first, so the loop below can register a second binding for each of them.
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName());
        List<String> browsers = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(browse, 0)) browsers.add(info.serviceInfo.name);
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (info.permission != null) continue; // bound by the system only (e.g. the job scheduler's)
            ComponentName name = new ComponentName(app, info.name);
            Intent named = new Intent().setComponent(name);
            // Each service is created once and reused for every bind; its onBind result for a
            // component-only intent is registered for binds by component name.
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), named).create().get();
            IBinder binder = service.onBind(named);
            // A service whose onBind returns null is not registered, so a bind to it gets
            // Robolectric's default result.
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            if (browsers.contains(info.name)) {
                // A bind through the media browser action passes that action's intent to onBind,
                // which may return a different binder than the plain bind, so onBind is asked
                // again with it.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(browse.getAction()).setComponent(name), name, service.onBind(browse));
            }
        }
        // The launch intent resolves the MAIN/LAUNCHER activity from the manifest, so the class
        // that starts follows the manifest rather than a name written here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + activity.getClass().getName() + " "
                + ((LifecycleOwner) activity).getLifecycle().getCurrentState());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Width and height come from the w411dp-h731dp qualifiers after layout; createBitmap
        // throws if either is still zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must exist or
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 makes no difference to the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + decor.getWidth() + "x" + decor.getHeight() + " written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning on a hidden view skips its whole subtree, so texts inside gone or invisible
        // containers are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
