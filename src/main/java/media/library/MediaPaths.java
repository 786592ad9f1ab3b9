package media.library;

import android.provider.MediaStore;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import app.ContentApplication;
import app.util.StringUtils;

public abstract class MediaPaths {

   /**
    * Splits an absolute path into volume, directory and file name. For example,
    * "/storage/emulated/0/Music/a.mp3" gives the primary external volume, "Music/" and "a.mp3".
    */
   public static PathInfo parseStoragePath(String filePath) {

      // filePath must not be null. split drops trailing empty parts, so a path ending in "/" loses
      // its last empty segment.
      LinkedList<String> paths = new LinkedList<String>(Arrays.asList(filePath.split("/")));
      // Paths with fewer than 4 parts give null. For example, "/storage/a.mp3" splits into 3
      // parts.
      if (paths.size() < 4) {
         return null;
      }

      String fileName = paths.remove(paths.size() - 1);

      // Remove the top-level.
      paths.remove(0);

      // Remove the first items from the path, which indicate the volume.
      String storage = paths.remove(0);
      // The part after "storage" is taken as the volume, so it is never included in the directory.
      String emmulated = paths.remove(0);

      // Try to get the user-based volume.
      boolean foundEmmulated = "storage".equals(storage) && "emulated".equals(emmulated) && paths.size() > 0;
      // Under "/storage/emulated" the user number is skipped and the volume is always the primary
      // one.
      if (foundEmmulated) {
         // Typically a number, 0+, but that we are not going to worry about.
         paths.remove(0);
      }

      // Try to get the device-based volume.
      String mediaVolume = null;
      if (!foundEmmulated) {
         // Get the list of external volumes.
         String internalPrimaryName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
         Set<String> volumeNames = MediaStore.getExternalVolumeNames(ContentApplication.getAppContext());

         // With a single external volume, the path part is not checked at all.
         if (volumeNames.size() == 1) {
            // If there is only 1 volume, use the primary volume.
            mediaVolume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
         }
         else {
            // Otherwise, try to match the volume name to the lowercased path part.
            String pathedName = emmulated.toLowerCase(Locale.US);
            for (String volumeName : volumeNames) {
               if (!internalPrimaryName.equals(volumeName)) {
                  if (pathedName.equals(volumeName)) {
                     mediaVolume = volumeName;
                     break;
                  }
               }
            }
            // If we could not find a match, take the last non-primary volume.
            if (mediaVolume == null) {
               // The fallback takes the last non-primary volume in the set's iteration order.
               for (String volumeName : volumeNames) {
                  if (!internalPrimaryName.equals(volumeName)) {
                     mediaVolume = volumeName;
                  }
               }
            }
         }
      }

      // If we found no volume, default to the primary volume
      if (mediaVolume == null) {
         mediaVolume = MediaStore.VOLUME_EXTERNAL_PRIMARY;
      }

      // Join the paths and slashes.
      String directory = String.join("/", paths.toArray(new String[0])) + "/";

      PathInfo pathInfo = new PathInfo(mediaVolume, directory, fileName);
      return pathInfo;
   }

   /**
    * Changes the list passed in. For example, ["", "storage", "emulated", "0", "Music"] gives
    * "/Music". The first part is removed without checking that it is "storage".
    */
   public static String buildRelativePath(LinkedList<String> paths) {
      if (paths.size() > 0 && paths.get(0).equals("")) {
         paths.remove(0);
      }

      // Counted after any leading empty part has been removed. Fewer than 3 parts give "".
      if (paths.size() < 3) {
         return "";
      }
      // Remove the top-level.
      paths.remove(0);

      // Try to get the user-based volume.
      String emmulated = paths.remove(0);

      boolean foundEmmulated = "emulated".equals(emmulated);
      if (foundEmmulated && paths.size() > 0) {
         // Typically a number, 0+, but that we are not going to worry about.
         paths.remove(0);
      }

      // Unlike the directory from parseStoragePath, the result starts with "/" and has no trailing
      // "/".
      String directory = "/" + StringUtils.joinList("/", paths);
      return directory;
   }

   // Classes

   public static class PathInfo {
      public final String volumeName;
      public final String directory;
      public final String fileName;

      public PathInfo(String volumeName, String directory, String fileName) {
         this.volumeName = volumeName;
         this.directory = directory;
         this.fileName = fileName;
      }
   }
}
