/*
 * Adapts a Listing so the same object can also serve as an ExtendedListing with its own id and
 * position. A subclass supplies getSibling, and most accessors, plus load and setDirty, forward to
 * that object, so it must be non-null before any of them is used. Only the id and the position are
 * held here.
 */
package app.item;

import app.http.UriSpec;
import app.media.DeviceRecord;
import app.media.ExtendedListing;
import app.media.Listing;
import app.media3.MediaLibraryProvider;
import app.util.SyncHolders;

public abstract class BaseItem implements Listing, ExtendedListing {
	private int position;
	private long localId;

	public BaseItem(long localId, int position) {
		this.localId = localId;
		this.position = position;
	}
	
	/**
	 * Target of the forwarding; it is called again on each access rather than cached.
	 */
	public abstract Listing getSibling();
	
	public int getCount() { return this.getSibling().getCount(); }
	public boolean isLoaded() { return this.getSibling().isLoaded(); }
	public void load(MediaLibraryProvider context, SyncHolders.ObjectRef tracker) { this.getSibling().load(context, tracker); }
	
	public String getSubtitle() { return this.getSibling().getSubtitle(); }
	public String getLabel() { return this.getSibling().getLabel(); }
	public void setDirty(boolean dirty) { this.getSibling().setDirty(dirty); }
	public String getSortKey() { return this.getSibling().getSortKey(); }
	public String getNextToken() { return this.getSibling().getNextToken(); }
	public UriSpec getCover() { return this.getSibling().getCover(); }
	public UriSpec getIconRef() { return this.getSibling().getIconRef(); }
	public UriSpec getImage() { return this.getSibling().getImage(); }
	
	public String getDetail() { return this.getSibling().getDetail(); }
	/**
	 * Returns the id given to the constructor, not a value from the sibling.
	 */
	public long getLastModified() { return this.localId; }
	public String getKey() { return this.getSibling().getKey(); }
	public String getDescription() { return this.getSibling().getDescription(); }
	public String getTitle() { return this.getSibling().getTitle(); }
	public DeviceRecord getParent() { return this.getSibling().getParent(); }
	public int getPosition() { return this.position; }
	public String getPathName() { return this.getSibling().getPathName(); }
	
	/**
	 * With id 7 and a sibling category of "Album", this yields "LocalId=7, Ref=Album".
	 */
	public String getCategory() { return "LocalId=" + this.getLastModified() + ", Ref=" + this.getSibling().getCategory(); }
	public String getFilter() { return this.getSibling().getFilter(); }
}
