/*
 * Hands the first item of a session to something that can show it. When the session's parent is
 * UPnP, a command intent carrying the parent, the artwork URI and the item URL goes to
 * MusicService. Otherwise playMedia builds an ACTION_VIEW intent, routing file URIs through
 * ZmpFileProvider on API 24 and later, and starts an activity for it. If no activity accepts the
 * typed intent, it retries once without a type; any remaining failure is logged and shown to the
 * user.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.media.Item2;
import app.media.Session;
import app.util.Logger2;
import app.util.StringUtils;

import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.misc.ZmpFileProvider;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MediaViewer {
   private final static String TAG = Logger2.getTag(MediaViewer.class);

   /**
    * setDataAndNormalize lower-cases the URI scheme, and setDataAndTypeAndNormalize also
    * lower-cases the MIME type. A null or empty type leaves the intent's type unset. Flags are
    * applied only when non-zero.
    */
   private static Intent createViewIntent(Uri uri, String mimeType, int flags) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      if (StringUtils.isNullOrEmpty(mimeType)) {
         intent.setDataAndNormalize(uri);
      }
      else {
         intent.setDataAndTypeAndNormalize(uri, mimeType);
      }
      if (flags != 0) {
         intent.setFlags(flags);
      }
      return intent;
   }

   /**
    * Returns null only when a file URI has no path, after telling the user. A null result from the
    * file provider falls back to the plain view intent, and the flags reach only that plain
    * intent.
    */
   private static Intent createFileIntent(FragmentActivity activity, Uri uri, String mimeType, long length, int flags) {
      Intent intent = null;

      // From API 24 on, file uris are shared through the file provider
      if (Build.VERSION.SDK_INT >= 24) {
         final boolean isFileUri = "file".equals(uri.getScheme());
         if (isFileUri) {
            String localFilePath = uri.getPath();
            if (localFilePath == null) {
               DialogHelper.showMessage(activity, "Cannot share. Empty path.");
               return null;
            } else {
               File localFileObj = new File(localFilePath);
               intent = ZmpFileProvider.createViewIntent(activity, localFileObj, mimeType);
               // Note: If intent is null (fail-safe) we will try the raw file uri
            }
         }
      }

      if (intent == null) {
         intent = createViewIntent(uri, mimeType, flags);
      }

      return intent;
   }

   public static void playMedia(FragmentActivity activity, Session container) {
      // A missing or empty child list, or a null first child, makes this return without doing
      // anything.
      CopyOnWriteArrayList<Item2> children = container.getChildren();
      if (children == null || children.size() < 1) {
         return;
      }

      Item2 item = children.get(0);
      if (item == null) {
         return;
      }

      // The value used as the MIME type, and sent as "kimt" below, is the item's URL; the URI that
      // is opened is the item's artwork URI.
      String mimeType = item.getUrl();
      Uri imageUri = item.getArtwork().getUri();

      // UPnP parents are handed to MusicService as a service command and never reach the view
      // intent.
      if (container.getParent().isUpnp()) {
         Intent intent = new Intent(activity, MusicService.class);
         intent.setAction("com.evdelin.musicservice.ACTION_CMD");
         intent.putExtra("com.evdelin.musicservice.CMD_NAME", "com.evdelin.musicservice.CMD_SIFSC");
         intent.putExtra("kidi", container.getParent().toString());
         intent.putExtra("kiu", imageUri.toString());
         intent.putExtra("kimt", item.getUrl());
         activity.startService(intent);
         return;
      }

      Intent intent = createFileIntent(activity, imageUri, mimeType, item.getLength(), 0);
      if (intent == null) {
         return;
      }

      try {
         activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         // Fallback: the same URI with no MIME type, so a viewer that matches on the URI alone can
         // accept it. A second ActivityNotFoundException, or a null intent, ends in the
         // could-not-find-app message; any other exception shows its own message.
         try {
            Intent intent2 = createFileIntent(activity, imageUri, null, item.getLength(), 0);
            if (intent2 != null) {
               activity.startActivity(intent2);
            } else {
               Logger2.warn(TAG, e.toString());
               String msg = "Could not find app to view this media.";
               DialogHelper.showMessage(activity, msg);
            }
         } catch (ActivityNotFoundException ex) {
            Logger2.warn(TAG, ex.toString());
            String msg = "Could not find app to view this media.";
            DialogHelper.showMessage(activity, msg);
         } catch (Exception ex2) {
            Logger2.warn(TAG, ex2.toString());
            DialogHelper.showMessage(activity, "Error: " + ex2.getMessage());
         }
      } catch (Exception ex) {
         // Failures on the first attempt other than a missing activity are logged and shown, with
         // no retry.
         Logger2.warn(TAG, ex.toString());
         DialogHelper.showMessage(activity, "Error: " + ex.getMessage());
      }
   }
}
