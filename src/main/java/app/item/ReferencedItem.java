/*
 * Wraps a Browsable as a BaseItem, using it both as the sibling for listing calls and as the
 * target of the browse calls. The constructor's kind becomes the base position.
 */
package app.item;

import app.media.Browsable;
import app.media.Listing;

public class ReferencedItem extends BaseItem implements Browsable {
	private Browsable delegate;

	public ReferencedItem(long timestamp, int kind, Browsable delegate) {
		super(timestamp, kind);
		this.delegate = delegate;
	}
	public Listing getSibling() { return this.delegate; }

	public Browsable getDelegate() {
		return this.delegate;
	}

	public BrowseType getBrowseType() { return this.getDelegate().getBrowseType(); }
	public boolean isSearchable() { return this.getDelegate().isSearchable(); }
	public String getContainerId() { return this.getDelegate().getContainerId(); }
}
