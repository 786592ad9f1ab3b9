/*
 * Adds Metadata2 to ReferencedItem by casting the stored Browsable. The delegate must therefore
 * also implement Metadata2, or the first metadata call fails with ClassCastException.
 */
package app.item;

import app.media.Browsable;
import app.media.Metadata2;

public class TypedReferencedItem extends ReferencedItem implements Metadata2 {

	public TypedReferencedItem(long timestamp, int kind, Browsable delegate) {
		super(timestamp, kind, delegate);
	}

	/**
	 * The cast is repeated on each call; nothing is cached.
	 */
	private Metadata2 getTypedDelegate() {
		return (Metadata2) this.getDelegate();
	}

	public String getTag() { return this.getTypedDelegate().getTag(); }
	public String getSummary() { return this.getTypedDelegate().getSummary(); }
	public long getCreated() { return this.getTypedDelegate().getCreated(); }
	public void setUpdated(long updated) { this.getTypedDelegate().setUpdated(updated); }
	public short getRating() { return this.getTypedDelegate().getRating(); }
}
