/*
 * URL dialog that turns the submitted address into a play intent and sends it to MusicService in
 * append mode.
 */
package app.playback.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.ContentApplication;
import app.dialog.UrlInputDialog;
import app.mediaqueue.PlaybackManager;
import app.settings.ShareIntentHandler;
import app.util.Logger2;

import com.evdelin.mediarenderer.service.MusicService;

public class UriPlaybackHandler extends UrlInputDialog {
    @Override
    public int getHintResId() {
        return R.string.urlDialogHint;
    }

    @Override
    public int getTitleResId() {
        return R.string.urlDialogTitle;
    }

    @Override
    public boolean onUrlSubmitted(View view, Uri uri) {
        Context context = view.getContext();
        Intent intent =
                new Intent(context, MusicService.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Passing null as the type clears any type, leaving only the URI as the intent's data.
        intent.setDataAndType(uri, null);
        try {
            intent = ShareIntentHandler.buildPlayIntent(context, intent, null, null);
            // buildPlayIntent can return null, in which case no service is started; the method
            // still returns true.
            if (intent != null) {
                intent.putExtra("extra_op_type", PlaybackManager.QueueMode.APPEND.name());
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger2.error("AMUDF", "AUMDF[54]");
            ContentApplication.assertFail();
        }
        return true;
    }
}
