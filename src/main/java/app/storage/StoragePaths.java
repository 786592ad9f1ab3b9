/*
 * Lists the storage roots the user can pick from. It asks the StorageManager for every volume and
 * keeps those that are mounted and have a directory, pairing the absolute path with the volume's
 * description. If nothing qualifies, it falls back to the primary external storage directory.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ContentApplication;

/** The mounted storage volumes of the device, each as its root path and its description. */
public class StoragePaths {

    public static List<StringPair> getPaths() {
        Context context = ContentApplication.getAppContext();
        List<StringPair> paths = new ArrayList<>();
        // Null when the service is unavailable; the list then stays empty and the fallback below
        // applies.
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager != null) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                // Volumes that are unmounted or have no directory are skipped, so the list holds
                // only paths that can be browsed now.
                if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    paths.add(new StringPair(dir.getAbsolutePath(), volume.getDescription(context)));
                }
            }
        }
        // Without volume information the primary shared storage is still listed.
        if (paths.isEmpty()) {
            File dir = Environment.getExternalStorageDirectory();
            // The fallback uses the directory's own name as its description, because there is no
            // volume to describe it.
            paths.add(new StringPair(dir.getAbsolutePath(), dir.getName()));
        }
        return paths;
    }
}
