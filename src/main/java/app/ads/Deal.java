/*
 * Holds a promotional deal, with a display name, link and expiry time, fetched from a three-line
 * text file. fetchDeal downloads the text on a background thread, parses it with parseDeal and
 * calls the listener only when both steps succeed; a failed fetch or parse produces no callback.
 * isExpired compares the expiry with the current time.
 */
package app.ads;

import android.net.Uri;
import android.text.TextUtils;

import app.http.NetworkUtils2;
import app.http.UriUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Deal {
    public final String name;
    public final Uri uri;
    public final Date expiry;


    public static void fetchDeal(final Uri uri, final DealListener listener) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                // The listener runs on this background thread, not on the main thread.
                String body = NetworkUtils2.fetchString(uri, 1, 5000, 10000, StandardCharsets.UTF_8).getText();
                if (body != null) {
                    Deal deal = parseDeal(body);
                    if (deal != null) {
                        listener.onDealLoaded(deal);
                    }
                }
            }
        });
    }

    /**
     * Parses three lines: name ("<br>" for line breaks), link and expiry date.
     */
    public static Deal parseDeal(String inputFile) {
        if (inputFile == null) {
            return null;
        }
        try {
            // Lines after the third are ignored; fewer than three give null.
            String[] parts = inputFile.split("\\n");
            if (parts.length < 3) {
                return null;
            }
            String name = parts[0];
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            // For example, "Big<br>Sale" becomes two display lines.
            name = name.replace("<br>", "\n");
            String urlString = parts[1];

            Uri uri = UriUtils.parseUri(urlString);
            if (uri == null) {
                return null;
            }
            String expiryString = parts[2];

            // fixed locale so the date parses the same on every device
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            // The third line must match the pattern, date and time followed by a zone offset; a
            // mismatch throws and falls to the catch, which returns null.
            Date date = dateParser.parse(expiryString);
            if (date == null) {
                return null;
            }
            return new Deal(name, uri, date);
        }
        catch (Exception e) {
            Logger2.error("ZIAI[53]", e);
            return null;
        }
    }

    private Deal(String name, Uri uri, Date expiry) {
        this.name = name;
        this.uri = uri;
        this.expiry = expiry;
    }

    public boolean isExpired() {
        final Date timeNow = new Date();
        // Expired only once the expiry is strictly before now.
        return (expiry.getTime() < timeNow.getTime());
    }

    public interface DealListener {
        void onDealLoaded(Deal deal);
    }
}
