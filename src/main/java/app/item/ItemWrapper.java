/*
 * Extends the session wrapper to also answer TrackInfo, forwarding every track getter and setter
 * to the wrapped object. The constructor takes a TrackInfo and hands it up as the delegate, so
 * getWrapped can cast it back to TrackInfo. setChildren is the one method that checks the concrete
 * type before acting.
 */
package app.item;

import app.ContentApplication;
import app.media.TrackInfo;
import app.media2.LocalMediaItem;

import java.util.concurrent.CopyOnWriteArrayList;

public class ItemWrapper extends DelegatingItem implements TrackInfo {
	/**
	 * The TrackInfo is stored as the delegate, so it also serves Session and Listing calls.
	 */
	public ItemWrapper(long timestamp, TrackInfo info) { super(timestamp, info); }
	public TrackInfo getWrapped() { return (TrackInfo) this.getDelegate(); }
	
	public boolean isLive() { return this.getWrapped().isLive(); }
	public boolean isDownloaded() { return this.getWrapped().isDownloaded(); }
	public boolean isExplicit() { return this.getWrapped().isExplicit(); }
	public byte getFlags() { return this.getWrapped().getFlags(); }
	public long getDurationMs() { return this.getWrapped().getDurationMs(); }
	
	public long getTimestamp() { return this.getWrapped().getTimestamp(); }
	public long getSizeBytes() { return this.getWrapped().getSizeBytes(); }
	public long getPlayCount() { return this.getWrapped().getPlayCount(); }
	public String getArtistName() { return this.getWrapped().getArtistName(); }
	public String getAlbumName() { return this.getWrapped().getAlbumName(); }
	
	/**
	 * Setters change the wrapped object directly; the wrapper holds no copy of track fields.
	 */
	public void setTimestamp(long timestamp) { this.getWrapped().setTimestamp(timestamp); }
	public void setTrackNumber(int trackNo) { this.getWrapped().setTrackNumber(trackNo); }
	public void setLength(long time) { this.getWrapped().setLength(time); }
	
	public int getYear() { return this.getWrapped().getYear(); }
	public long getDateAdded() { return this.getWrapped().getDateAdded(); }
	public String getTrackName() { return this.getWrapped().getTrackName(); }
	public String getGenre() { return this.getWrapped().getGenre(); }
	public String getComment() { return this.getWrapped().getComment(); }
	
	/**
	 * Only a LocalMediaItem accepts children. Any other wrapped type goes to assertFail and the
	 * children are not set.
	 */
	public void setChildren(CopyOnWriteArrayList children) {
		// Read once so the type check and the cast act on the same object.
		var wrapped = this.getWrapped();
		if (wrapped instanceof LocalMediaItem) {
			((LocalMediaItem) wrapped).setChildren(children);
		} else {
			ContentApplication.assertFail();
		}
	}
}
