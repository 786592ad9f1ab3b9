/*
 * Something that can be played: it has a title, URL, length and settable artwork, plus a load call
 * that takes a provider, a sync holder and a flag.
 */
package app.media;

import app.http.UriSpec;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;

public interface Playable {
	String getTitle();

	UriSpec getArtwork();

	void setLabel(String label);

	String getUrl();

	/**
	 * In Session.dispatchUpdate the flag is false for children and is the session's isActive() for
	 * the current item.
	 */
	void load(MediaLibraryProvider xp, SyncHolders.ObjectRef cs, boolean flag);

	long getLength();

	void setArtwork(UriSpec artwork);
}
