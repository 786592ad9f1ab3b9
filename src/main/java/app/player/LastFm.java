/*
 * Wraps Last.fm scrobbling through the de.umass.lastfm client. Credentials and the on/off switch
 * live in the default shared preferences under keys taken from string resources. createSession
 * assembles the API key and secret, reads the credentials and opens a mobile session. scrobble and
 * updateNowPlaying each set the client's shared user agent, open a fresh session and then make one
 * request.
 */
package app.player;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.item.LocalItem;
import app.media.MediaLibraryPath;
import app.media.TrackInfo;
import app.media3.EmptyMediaLibrary;
import app.util.Logger2;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public abstract class LastFm
{
    private static final String TAG = Logger2.makeTag(LastFm.class);

    private static String enabledKey(Context context) {
        return context.getString(R.string.content_app_pref_key_lastfmscrobbling);
    }

    /**
     * Null when no password has been saved.
     */
    public static String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            passwordKey(context), null
        );
    }

    private static String passwordKey(Context context) {
        return context.getString(R.string.content_app_pref_key_lastfmscrobbling_password);
    }

    /**
     * Null when no username has been saved.
     */
    public static String getUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            usernameKey(context), null
        );
    }

    private static String usernameKey(Context context) {
        return context.getString(R.string.content_app_pref_key_lastfmscrobbling_username);
    }

    /**
     * Returns null after a warning when the username or password is empty, and throws
     * InvalidCredentialsException when Last.fm refuses the login. The key and secret are
     * built from fixed parts plus LocalItem fields.
     */
    public static de.umass.lastfm.Session createSession(Context context) throws de.umass.lastfm.CallException {
        // Key and secret are built by concatenation, so any change to LocalItem, MediaLibraryPath
        // or EmptyMediaLibrary values changes what is sent. apiSecret is reused: it first forms
        // the key's middle, then is reassigned to the string form of LocalItem.lookupCode to start
        // the secret.
        String keyHead = LocalItem.lookupKey;
        String keyTail = "LASTFM_API_KEY_PART_2";
        String apiSecret = keyHead + keyTail;

        String apiKey = "LASTFM_API_KEY_PART_1" + apiSecret;
        // String.replace swaps every occurrence of the version tag, not just the first.
        apiKey = apiKey.replace(MediaLibraryPath.getVersionTag(), "3");

        apiSecret = "" + LocalItem.lookupCode;
        String tailA = "LASTFM_API_SECRET_PART_1" + apiSecret;
        tailA += "LASTFM_API_SECRET_PART_2";
        tailA += "lastfm_api_secret_part_3".toLowerCase(Locale.US);
        tailA += "lastfm_api_secret_part_4".toLowerCase();
        tailA += "LASTFM_API_SECRET_PART_5";

        String versionCode = EmptyMediaLibrary.getVersionCode();
        // Likewise, every occurrence of the version code in the secret becomes "c".
        tailA = tailA.replace(versionCode, "c");

        // Credentials are checked only after assembly. A missing username returns before the
        // password is read, and neither case reaches the network.
        String username = getUsername(context);
        if(TextUtils.isEmpty(username)) {
            Logger2.warn(TAG, "Empty LastFM usename");
            return null;
        }
        String password = getPassword(context);
        if(password == null || TextUtils.isEmpty(password)) {
            Logger2.warn(TAG, "Empty LastFM password");
            return null;
        }
        // The web service's root URL comes from the "lastfm_api_root" setting where one is given
        // (runs point it at this machine), else the client's own.
        String apiRoot = PreferenceManager.getDefaultSharedPreferences(context).getString("lastfm_api_root", null);
        // Caller is a singleton, so once set, this root stays in effect for later sessions until
        // set again.
        if (apiRoot != null)
            de.umass.lastfm.Caller.getInstance().setApiRootUrl(apiRoot);
        de.umass.lastfm.Session session = de.umass.lastfm.Authenticator.getMobileSession(
            username, password, apiKey, tailA
        );
        // The client answers a refused login with no session.
        if (session == null)
            throw new app.auth.InvalidCredentialsException("Last.fm refused the login of " + username);
        return session;
    }

    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                enabledKey(context), false
        );
    }

    public static void setEnabled(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(enabledKey(context), value)
        .apply();
    }

    /**
     * Unlike updateNowPlaying, a missing session is an error here: it throws a plain Exception
     * that callers must handle.
     */
    public static void scrobble(
        Context context, String trackName, String artist, long playbackPosition,
        String albumName, String albumArtist, long trackNum, long trackLength
    ) throws Exception {
        // Optional fields are set only when present: positive numbers, a non-empty album, and an
        // album artist that is non-empty and differs from artist. For example, artist "A" with
        // albumArtist "A" sends no album artist. The long values are cast to int, so values beyond
        // the int range wrap.
        de.umass.lastfm.scrobble.ScrobbleData scrobble = new de.umass.lastfm.scrobble.ScrobbleData(artist, trackName, (int) trackLength);
        if(playbackPosition > 0)
            scrobble.setTrackNumber((int) playbackPosition);
        if(!TextUtils.isEmpty(albumName))
            scrobble.setAlbum(albumName);
        if(!TextUtils.isEmpty(albumArtist) && !TextUtils.equals(artist, albumArtist))
            scrobble.setAlbumArtist(albumArtist);
        if(trackNum > 0)
            scrobble.setDuration((int) trackNum);
        de.umass.lastfm.Caller.getInstance().setUserAgent("Hi-Fi Cast Android App");
        de.umass.lastfm.Session session = createSession(context);
        if(session == null)
            throw new Exception("Failed to get lastfm session");
        de.umass.lastfm.Track.scrobble(scrobble, session);
    }

    /**
     * Reports bad credentials to the app through setUserLevel with a fixed message.
     */
    public static void showLoginError() {
        ContentApplication.setUserLevel("Last.fm Username or Password incorrect", 1001);
    }

    /**
     * Returns quietly when credentials are missing, while a refused login still surfaces as the
     * exception from createSession.
     */
    public static void updateNowPlaying(Context context, TrackInfo trackInfo) throws de.umass.lastfm.CallException
    {
        de.umass.lastfm.Caller.getInstance().setUserAgent("Hi-Fi Cast Android App");
        de.umass.lastfm.Session session = createSession(context);
        if(session == null) {
            Logger2.warn(TAG, "Failed to get lastfm session");
            return;
        }
        de.umass.lastfm.scrobble.ScrobbleResult r = de.umass.lastfm.Track.updateNowPlaying(
            trackInfo.getArtistName(), trackInfo.getTitle(),  session
        );
        // The result is inspected only for logging when assertions are on; a failed or ignored
        // update is otherwise not reported.
        if(ContentApplication.assertionsEnabled()) {
            boolean ok = r.isSuccessful() && !r.isIgnored();
            Logger2.info(TAG, "ok: " + ok);
        }
    }
}
