package com.evdelin.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import app.util.Logger2;
import app.util.StringUtils;

public class ZmpFileProvider extends FileProvider {

	private static final String LOG_TAG = Logger2.getTag(ZmpFileProvider.class);

	/** Convert a local File to a content Uri, or null on failure */
	public static Uri getShareUri(Context context, File file) {
		try {
			// The authority must match the provider authority declared in the manifest. Files
			// outside its configured paths make this throw, which returns null.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".ZmpFileProvider", file);
		} catch (Exception ex) {
			Logger2.errorWithException(LOG_TAG, ex, ex.toString());
			return null;
		}
	}

	/** Create an intent which can be used to allow the user to view a file */
	public static Intent createViewIntent(Context context, File file, String contentType) {
		Uri uri = ZmpFileProvider.getShareUri(context, file);
		if (uri==null) return null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (StringUtils.isNullOrEmpty(contentType)) {
			intent.setDataAndNormalize(uri);
		} else {
			intent.setDataAndTypeAndNormalize(uri, contentType);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		return intent;
	}
}
