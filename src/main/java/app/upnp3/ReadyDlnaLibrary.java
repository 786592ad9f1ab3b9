/*
 * Reports the server type "readydlna" and takes its display name from a string resource of its own
 * instead of the generic UPnP server name.
 */
package app.upnp3;

import com.evdelin.app.upnpcast.R;
import android.content.Context;

import app.ContentApplication;
import app.media.MediaSource;

public class ReadyDlnaLibrary extends UpnpMediaLibrary {


    public ReadyDlnaLibrary(MediaSource source) {
        super(source);
    }

    @Override
    public String getServerName() {
        Context cx = ContentApplication.getAppContext();
        return cx.getString(R.string.readydlna_server_name);
    }

    @Override
    protected String getServerType() {
        return "readydlna";
    }


}
