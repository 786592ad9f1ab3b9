/*
 * Shows an interstitial ad with one of three rotating images and an optional name, and opens the
 * ad's link when the ad area is tapped. startInterstitial puts the deal's name and URI into the
 * intent, onCreate reads them back, and openAdLink uses that URI or, without one, picks a link by
 * the device's country.
 */
package com.evdelin.activity;

import com.evdelin.app.upnpcast.R;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ContentApplication;
import app.ads.Deal;
import app.http.UriUtils;
import app.lifecycle.ThemedActivity;
import app.util.AnalyticsTracker;
import app.util.Logger2;

import java.util.Locale;

public class InterstitialAdActivity extends ThemedActivity {

    /**
     * Static, so the count is shared by all instances and each new screen shows the next image.
     */
    public static int rotationIndex;
    private Uri adUri;

    private void openAdLink() {

        try {
            Uri channelUri = adUri;
            // Without a URI from the intent, the default locale's three-letter country code
            // chooses among three fixed links.
            if (channelUri == null) {

                String isoCountry = Locale.getDefault().getISO3Country();
                switch(isoCountry) {
                    case "GBR":
                        channelUri = Uri.parse("https://shareasale.com/r.cfm?b=129070&u=AFFILIATE_ID&m=17923&urllink=www%2Ehdtracks%2Eco%2Euk%2F&afftrack=hfcuk");
                        break;
                    case "DEU":
                        channelUri = Uri.parse("https://shareasale.com/r.cfm?b=129070&u=AFFILIATE_ID&m=17923&urllink=www%2Ehdtracks%2Ede%2F&afftrack=hfcde");
                        break;
                    default:
                        channelUri = Uri.parse("https://shareasale.com/r.cfm?b=1269474&u=AFFILIATE_ID&m=17923&urllink=&afftrack=hfc");
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, channelUri);
            // Starts the view only if some activity resolves it, so no ActivityNotFoundException
            // is raised; the click is logged either way.
            final boolean appInstalled = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .size() > 0;

            if (appInstalled) {

                startActivity(intent);
            }

            AnalyticsTracker.create(this).logEvent("Ad_HdTracks_OnClick");
        }
        catch (Exception e) {
            Logger2.logException("IAA:[110]", e);
        }
    }

    public static void startInterstitial(androidx.fragment.app.FragmentActivity activity, final Deal deal) {

        Intent intent = new Intent(activity, InterstitialAdActivity.class);
        // REORDER_TO_FRONT brings an already running instance forward instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // With no deal no extras are set, so the name is hidden and openAdLink falls back to the
        // country link.
        if (deal != null) {

            intent.putExtra("akm", deal.name);
            intent.putExtra("aku", deal.uri.toString());
        }

        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.initLayout(savedInstanceState, R.layout.activity_interstitial_ad, R.id.toolbar, R.string.interstitial_title, true);

        final String name = getIntent().getStringExtra("akm");
        adUri = UriUtils.parseUri(getIntent().getStringExtra("aku"));

        final int[] colorIds = new int[] {
                R.drawable.ad_image_1,
                R.drawable.ad_image_2,
                R.drawable.ad_image_3};

        // Cycles 0, 1, 2 across screens; for example, the fourth screen gets index 0 again.
        int index = (rotationIndex++ % 3);
        if (index >= colorIds.length) {

            ContentApplication.assertFail();
            index = 0;
        }

        final int colorId = colorIds[index];

        ((ImageView) findViewById(R.id.ad_image))
                .setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, colorId));

        findViewById(R.id.ad_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdLink();
            }
        });

        TextView nameView = findViewById(R.id.ad_name);
        if (TextUtils.isEmpty(name)) {

            nameView.setVisibility(View.GONE);
        }
        else {

            nameView.setText(name);
            nameView.setVisibility(View.VISIBLE);
        }

        AnalyticsTracker.create(this).logEvent("Ad_HdTracks_OnCreate");
    }
}
