/*
 * Wraps a media Uri that can carry three extra query parameters, _mcpm_iid, _mcpm_cpname and
 * _mcpm_cpid, which the four-argument constructor appends and the getters read back; getBaseUri
 * strips them off again.
 */
package app.upnp7;

import android.net.Uri;

import app.http.UriUtils;

public class MediaPlayUri {
    private Uri uri;

    public MediaPlayUri(Uri uri, String cpId, String cpName, String url) {
        // "" + url turns a null url into the text "null" rather than leaving the parameter out.
        this.uri = uri.buildUpon().appendQueryParameter("_mcpm_iid", "" + url)
            .appendQueryParameter("_mcpm_cpname", cpName).appendQueryParameter("_mcpm_cpid", cpId).build();
    }
    public MediaPlayUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getBaseUri() {
        String s = uri.toString();
        int ix = s.indexOf("_mcpm_iid=");
        if (ix > 1) {
            if ((s.charAt(ix-1) == '&') || (s.charAt(ix-1) == '?'))
                s = s.substring(0, ix - 1);
        }
        Uri p = UriUtils.parseUri(s);
        if (p != null)
           return p;
        return uri;
    }

    public String getCpId() {
        return UriUtils.getQueryParam(uri, "_mcpm_cpid");
    }

    public String getCpName() {
        return UriUtils.getQueryParam(uri, "_mcpm_cpname");
    }

    public String getInstanceId() {
        return UriUtils.getQueryParam(uri, "_mcpm_iid");
    }

    public Uri getUri() {
        return uri;
    }

}
