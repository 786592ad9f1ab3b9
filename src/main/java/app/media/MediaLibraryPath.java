/*
 * Represents a slash-separated library path as a parent path plus a URI-encoded leaf. Leaves are
 * encoded with Uri.encode on the way in and decoded by getLeafName, getParentSegments and
 * toSegments, so a segment name may itself contain '/'. parse splits a full path at its last
 * slash, and getParent parses the parent path again. Invalid input throws IllegalStateException
 * when assertions are enabled; otherwise a placeholder leaf with no parent is built.
 */
package app.media;

import android.net.Uri;
import android.text.TextUtils;

import app.ContentApplication;
import app.util.Logger2;

public class MediaLibraryPath {

    // URI-encoded last segment
    private String leafName;
    /**
     * Stored as passed, and read as encoded segments because getParentSegments decodes each one.
     * It is null for a single-segment path or after invalid input.
     */
    private String parentPath;

    public MediaLibraryPath(String parent, String name) {
        // A parent must be non-empty and must not start or end with '/'. An empty segment inside
        // it, as in a//b, is not rejected here.
        boolean valid = !TextUtils.isEmpty(parent);
        if (valid && (parent.charAt(0) == '/' || parent.charAt(parent.length() - 1) == '/')) {
            valid = false;
        }
        if (!valid) {
            if (ContentApplication.assertionsEnabled()) {
                throw new IllegalStateException();
            }
            this.leafName = Uri.encode("??");
            this.parentPath = null;
            return;
        }
        if (TextUtils.isEmpty(name)) {
            if (ContentApplication.assertionsEnabled()) {
                throw new IllegalStateException();
            }
            this.leafName = Uri.encode("???");
            this.parentPath = null;
            return;
        }
        this.leafName = Uri.encode(name);
        this.parentPath = parent;
    }

    /**
     * Builds a path with no parent; the leaf name is not validated.
     */
    public MediaLibraryPath(String leafName) {
        this.leafName = Uri.encode(leafName);
        this.parentPath = null;
    }


    public String getParentPath() {
        return this.parentPath;
    }

    /**
     * Parses the stored parent again, so for a/b/c the parent is a/b, and that path's own parent
     * is a.
     */
    public MediaLibraryPath getParent() {
        if (this.parentPath == null) {
            return null;
        }
        return parse(parentPath);
    }

    public static MediaLibraryPath parse(String fullPath) {
        String leaf;
        String head;
        MediaLibraryPath result = null;
        if (!TextUtils.isEmpty(fullPath) && fullPath.charAt(0) != '/' && fullPath.charAt(fullPath.length() - 1) != '/') {
            // Splits at the last slash. Example: a/b%20c gives parent a and decoded leaf "b c",
            // which the constructor encodes back to b%20c, so getFullPath returns the original
            // text.
            int pos = fullPath.lastIndexOf("/");
            if (pos < 0) {
                // With no slash, the whole text becomes one leaf with a null parent.
                leaf = Uri.decode(fullPath);
                result = new MediaLibraryPath(leaf);
            } else {
                head = fullPath.substring(0, pos);
                leaf = fullPath.substring(pos + 1, fullPath.length());
                result = new MediaLibraryPath(head, Uri.decode(leaf));
            }
        }
        // Reached for null or empty input, or input that starts or ends with '/'.
        if (result == null) {
            if (ContentApplication.assertionsEnabled()) {
                Logger2.error("MediaLibraryPath", "Invalid fullPath=" + fullPath);
                throw new IllegalStateException("fullPath=" + fullPath);
            }
            result = new MediaLibraryPath("????");
        }
        return result;
    }

      /**
       * Returns one of two fixed tags, chosen by whether the application instance exists.
       */
      public static String getVersionTag() {
        if (ContentApplication.getInstance() != null) {
            return "abf";
        }
        return "07d";
    }

    /**
     * The parent is joined as stored and the leaf stays encoded, which makes this the inverse of
     * parse.
     */
    public String getFullPath() {
        if (this.parentPath == null) {
            return this.leafName;
        }
        return this.parentPath + "/" + this.leafName;
    }

    public String getLeafName() {
        return Uri.decode(this.leafName);
    }

    public String[] getParentSegments() {
        if (this.parentPath == null) {
            return new String[0];
        }
        // split drops trailing empty strings, but a valid parent never ends with '/'. Example:
        // a/b%2Fc gives the segments a and b/c.
        String[] parts2 = this.parentPath.split(String.valueOf('/'));
        String[] segments = new String[parts2.length];
        int i = 0;
        for (String str : parts2) {
            segments[i] = Uri.decode(str);
            i++;
        }
        return segments;
    }

    /**
     * Parent segments followed by the decoded leaf. Example: parent a/b with leaf c%2Fd gives a,
     * b, c/d.
     */
    public String[] toSegments() {
        String[] sg1 = getParentSegments();
        String[] join = new String[(sg1.length + 1)];
        System.arraycopy(sg1, 0, join, 0, sg1.length);
        join[sg1.length] = Uri.decode(this.leafName);
        return join;
    }

}
