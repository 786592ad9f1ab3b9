/*
 * Reads and seeds the Cast playback preferences kept in the default SharedPreferences: the
 * incompatible-format action, gapless mode and its maximum bitrate, volume normalisation, and
 * whether Cast is enabled by default. Keys and accepted values come from string resources. Each
 * reader compares the stored string against those values and falls back to a default when the key
 * is unset or the value is unmatched. initializeDefaults writes the off values for missing gapless
 * and volume-norm keys and, through ensureCategory, resets the "CAST" category of
 * RendererSettingsStore when its transcoding flag is absent. The two gapless checks also depend on
 * PlaybackManager's repeat state.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.ContentApplication;
import app.mediaqueue.PlaybackManager;

public abstract class CastPreferences extends RendererSettingsStore {

   /**
    * Category under which this class's renderer settings live in RendererSettingsStore;
    * getDebugInfo and ensureCategory pass it.
    */
   public static String category = "CAST";

   /**
    * Each call returns a new PlaybackSettings with both flags on and gain and peak at zero;
    * nothing is read from storage.
    */
   public static PlaybackSettings createSettings() {
      return new PlaybackSettings();
   }

   /**
    * Codes that getIncompatibleFormatAction returns for the three stored choices.
    */
   public static int actionDefault = 1;
   public static int actionAlternate = 2;
   public static int actionStop = 3;

   public static class PlaybackSettings {
      public boolean trackEnabled = true;
      public boolean volumeNormEnabled = true;
      public float gain = 0.0f;
      public float peak = 0.0f;
   }

   public static String getVolumeNormKey(Context context) {
      return context.getString(R.string.pref_key_cast_volume_norm);
   }

   public static String getVolumeNormValue(Context context) {
      String key = getVolumeNormKey(context);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      return settings.getString(key, null);
   }

   /**
    * TextUtils.equals accepts null, so an unset key and any value other than the three resource
    * strings both end at actionDefault.
    */
   public static int getIncompatibleFormatAction(Context context) {
      String key = getIncompatibleFormatKey(context);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      String state = settings.getString(key, null);
      if (TextUtils.equals(state, context.getString(R.string.pref_value_incompatible_format_default))) {
         return actionDefault;
      }
      else if (TextUtils.equals(state, context.getString(R.string.pref_value_incompatible_format_alternate))) {
         return actionAlternate;
      }
      else if (TextUtils.equals(state, context.getString(R.string.pref_value_incompatible_format_stop))) {
         return actionStop;
      }
      return actionDefault;
   }

   public static String getIncompatibleFormatKey(Context context) {
      return context.getString(R.string.pref_key_cast_incompatible_format);
   }

   /**
    * Builds a multi-line report. Unset gapless and volume-norm keys show as "[DEFAULT]", and the
    * renderer settings of this category are appended last.
    */
   public static String getDebugInfo(AppCompatActivity context) {
      int action = getIncompatibleFormatAction(context);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      String content ="" +
         "CC Playback Settings\n" +
         "IncompatibleFormatAction=" + action + "\n" +
         "GaplessMode=" + settings.getString(getGaplessKey(context), "[DEFAULT]") +
         ", GaplessMaxBitrate=" + getGaplessMaxBitrate() + "\n" +
         "VolumeNorm=" + settings.getString(getVolumeNormKey(context), "[DEFAULT]") + "\n" +
         RendererSettingsStore.describe(context, category) + "\n";

      return content;
   }

   /**
    * Reads the bitrate as a string, defaulting to the resource value. Example: "320000" gives
    * 320000. A value Long.valueOf rejects is reported to assertFailWithCause and, if that call
    * returns, 1411200 is used.
    */
   public static long getGaplessMaxBitrate() {
      Context context = ContentApplication.getAppContext();
      String key = getGaplessMaxBitrateKey(context);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      String defaultValue = context.getString(R.string.pref_default_cast_gapless_max_bitrate);
      final long MAX_RATE = 1411200L;
      String value = settings.getString(key, defaultValue);
      long r = MAX_RATE;
      try {
         r = Long.valueOf(value);
      }
      catch (Exception ex) {
         ContentApplication.assertFailWithCause(ex);
      }
      return r;
   }

   public static String getGaplessMaxBitrateKey(Context context) {
      return context.getString(R.string.pref_key_cast_gapless_max_bitrate);
   }

   /**
    * Returns true when at least one of the two keys was missing and has now been written. The
    * category check runs first on every call, whatever the result.
    */
   public static boolean initializeDefaults(Context context) {
      ensureCategory(context);

      boolean save = false;
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

      String gaplessKey = getGaplessKey(context);
      boolean hasGapless = settings.contains(gaplessKey);

      String volumeNormKey = getVolumeNormKey(context);
      boolean hasVolumeNorm = settings.contains(volumeNormKey);

      if (!hasGapless || !hasVolumeNorm) {
         save = true;
         SharedPreferences.Editor editor = settings.edit();
         if (!hasGapless) {
            editor.putString(gaplessKey, context.getString(R.string.pref_value_gapless_off));
         }
         if (!hasVolumeNorm) {
            // The volume-norm default goes through its own editor and is applied here, separately
            // from the gapless default applied below.
            settings.edit().putString(volumeNormKey, context.getString(R.string.pref_value_volume_norm_off)).apply();
         }
         editor.apply();
      }

      return save;
   }

   /**
    * Resets the category only when RendererSettingsStore reports no transcoding flag for it, so a
    * category that already has the flag keeps its settings on later calls.
    */
   private static void ensureCategory(Context context) {
      boolean attached = RendererSettingsStore.hasTranscodingFlag(context, category);
      if (!attached) {
         resetCategory(context, category);
      }
   }

   /**
    * Decides from the gapless preference and the repeat state. Example: the unless-repeating value
    * gives true while PlaybackManager is not repeating and false once it is; the always value
    * gives true either way; unset, off or unknown values give false.
    */
   public static boolean isLocalGaplessEnabled() {
      Context context = ContentApplication.getAppContext();
      String mode = getGaplessValue(context);
      if (mode == null) {
         return false;
      }
      if (TextUtils.equals(mode, context.getString(R.string.pref_value_gapless_off))) {
         return false;
      }

      boolean isRepeating = PlaybackManager.getInstance().isRepeating();
      if (!isRepeating) {
         if (TextUtils.equals(mode, context.getString(R.string.pref_value_gapless_unless_repeating))) {
            return true;
         }
      }

      if (TextUtils.equals(mode, context.getString(R.string.pref_value_gapless_always))) {
         return true;
      }

      return false;
   }

   /**
    * Works from the volume-norm preference instead. The when-repeating value counts only while
    * PlaybackManager is repeating, the always value counts every time, and unset, off or other
    * values give false.
    */
   public static boolean isRemoteGaplessEnabled() {
      Context context = ContentApplication.getAppContext();
      String mode = getVolumeNormValue(context);
      if (mode == null) {
         return false;
      }
      if (TextUtils.equals(mode, context.getString(R.string.pref_value_volume_norm_off))) {
         return false;
      }

      boolean isRepeating = PlaybackManager.getInstance().isRepeating();
      if (isRepeating) {
         if (TextUtils.equals(mode, context.getString(R.string.pref_value_volume_norm_when_repeating))) {
            return true;
         }
      }

      if (TextUtils.equals(mode, context.getString(R.string.pref_value_volume_norm_always))) {
         return true;
      }

      return false;
   }

   /**
    * A missing key reads as true.
    */
   public static boolean isDefaultEnabled(Context context) {
      String key = context.getString(R.string.pref_key_cast_default_enabled);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      boolean defaultEnabled = settings.getBoolean(key, true);
      return defaultEnabled;
   }

   /**
    * Called by ensureCategory with "CAST". The two removed keys read as unset afterwards, while
    * the enable flag is stored as true.
    */
   public static void resetCategory(Context context, String category) {
      RendererSettingsStore.setBoolean(context, category, "_tr_enbl2", true);

      RendererSettingsStore.removeSetting(context, category, "_tr_rltyp");
      RendererSettingsStore.removeSetting(context, category, "_tr_custrls");
   }

   public static String getGaplessKey(Context context) {
      return context.getString(R.string.pref_key_cast_gapless);
   }

   /**
    * Null when the key was never written, which isLocalGaplessEnabled treats as off.
    */
   public static String getGaplessValue(Context context) {
      String key = getGaplessKey(context);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      return settings.getString(key, null);
   }

   /**
    * The volume-normalisation values BaseHandler hands to GainWriter.create, in its order: prefer
    * album gain, limit to the peak, and the lower and upper bounds of the gain in dB. None is
    * stored yet, so these are the defaults: track gain, limited, within GainWriter's own bounds.
    */
   public static class ReplayGainSettings {
      public boolean mode = false;
      public boolean preamp = true;
      public float fallbackPreamp = -15.0f;
      public float preventClipping = 15.0f;
   }

   /**
    * A fresh instance per call, so callers may change its fields without affecting one another.
    */
   public static ReplayGainSettings getReplayGainSettings() {
      return new ReplayGainSettings();
   }

}
