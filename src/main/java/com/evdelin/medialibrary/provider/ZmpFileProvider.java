package com.evdelin.medialibrary.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;

import app.util.Logger2;
import app.util.StringUtils;

import java.io.File;

/**
 * This FileProvider provides a unique authority string for the app.
 * The provider permits files to be shared with other apps by using content
 * Uris (accessed using the built-in ContentResolver)
 */
public class ZmpFileProvider extends FileProvider {
    private static final String logTag = Logger2.makeTag(ZmpFileProvider.class);

    /**
     * Transform a File object to an accessible Uri that may be used by other apps/content providers
     *
     * @param file    Actual file at real path
     * @return Content URI corresponding to input file object, or null if it cannot be created.
     */
    public static Uri toContentUri(Context context, File file) {
        try {
            // The authority is the package name plus ".ZmpFileProvider", so it must match the
            // provider's declared authority. A mismatch, or a file outside the configured paths,
            // throws and yields null here.
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".ZmpFileProvider", file);
            return contentUri;
        } catch (Exception e) {
            Logger2.logError(logTag, e, new Object[]{e.toString()});
            return null;
        }
    }

    /**
     * Returns null when no content Uri can be made, so callers must check the result before
     * starting an activity with it.
     */
    public static Intent createViewIntent(Context context, File file, String mimeType) {
        Uri asUri = toContentUri(context, file);
        if (asUri == null) {
            return null;
        }
        Intent intentViewFile = new Intent(Intent.ACTION_VIEW);
        if (StringUtils.isNullOrEmpty(mimeType)) {
            // Mime type not known
            intentViewFile.setDataAndNormalize(asUri);
        } else {
            intentViewFile.setDataAndTypeAndNormalize(asUri, mimeType);
        }
        // Grant (persistable) read access to this particular uri
        intentViewFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intentViewFile;
    }
}
