package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evdelin.activity.InAppPurchaseActivityTest;
import com.evdelin.activity.InterstitialAdActivity;
import com.evdelin.app.upnpcast.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.ContentApplication;

/** Deals: the country's deal file fetched from the deals host (a loopback stand-in), kept or refused, and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InAppPurchaseActivityTest.App.class)
public class DealTest {

    @Test
    public void dealParsedAndShownExpiredOrBadRefused() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> path = new AtomicReference<>();
        Semaphore served = new Semaphore(0);
        HttpServer deals = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        deals.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            byte[] out = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
            served.release();
        });
        deals.start();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            ContentApplication app = (ContentApplication) RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("deals_base_url", "http://127.0.0.1:" + deals.getAddress().getPort()).commit();
            // The interstitial ad's deal load (its ad type for deals is chosen by no code path, so it is called directly).
            Constructor<AdManager.InterstitialAd> create = AdManager.InterstitialAd.class.getDeclaredConstructor(ContentApplication.class);
            create.setAccessible(true);
            AdManager.InterstitialAd ad = create.newInstance(app);
            Method loadDeal = AdManager.InterstitialAd.class.getDeclaredMethod("loadDeal");
            loadDeal.setAccessible(true);

            body.set("Hi-Res <br>week\nhttps://deals.example/store?id=7\n2999-01-01 00:00:00 +0000\n");
            loadDeal.invoke(ad);
            for (int i = 0; i < 200 && AdManager.getDeal() == null; i++) Thread.sleep(25);
            assertEquals("/hfc/deal-hdtracks-de.txt", path.get());
            Deal deal = AdManager.getDeal();
            assertEquals("Hi-Res \nweek", deal.name);
            assertEquals("https://deals.example/store?id=7", deal.uri.toString());

            // Shown: the interstitial screen names the deal.
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            InterstitialAdActivity.startInterstitial(host, deal);
            Intent shown = shadowOf(host).getNextStartedActivity();
            InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, shown).setup().get();
            TextView name = screen.findViewById(R.id.ad_name);
            assertEquals(View.VISIBLE, name.getVisibility());
            assertEquals(deal.name, name.getText().toString());

            // Refused: an expired deal, and a body whose date lacks the zone.
            for (String refused : new String[] {
                    "Old\nhttps://deals.example/old\n2001-01-01 00:00:00 +0000\n",
                    "Bad\nhttps://deals.example/bad\n2999-01-01\n"}) {
                body.set(refused);
                served.drainPermits();
                loadDeal.invoke(ad);
                served.tryAcquire(2, TimeUnit.SECONDS);
                Thread.sleep(300);
                assertNull(AdManager.getDeal());
            }
        } finally {
            Locale.setDefault(locale);
            deals.stop(0);
        }
    }
}
