/*
 * Abstract factory that turns a MediaSource into its MediaLibraryProvider.
 */
package app.media3;

import app.media.MediaSource;

public abstract class LibraryFactory {

    public abstract MediaLibraryProvider createLibrary(MediaSource mediaSource);

}
