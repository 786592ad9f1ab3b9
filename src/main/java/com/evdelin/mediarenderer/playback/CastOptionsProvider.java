/*
 * Supplies the Cast framework's configuration, which the framework reads when it initialises.
 * Sessions target the default media receiver, the receiver application is stopped when a session
 * ends, and remote-to-local transfer is enabled.
 */
package com.evdelin.mediarenderer.playback;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override public CastOptions getCastOptions(Context context) {
        // A null notification option and a disabled media session stop the Cast framework from
        // posting its own media notification and media session.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(null)
                .setMediaSessionEnabled(false)
                .build();

        return new CastOptions.Builder().setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .setRemoteToLocalEnabled(true)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    /**
     * No session providers are added beyond the Cast one.
     */
    @Override public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }

}
