/*
 * A ContainerItem keyed by a numeric local id, whose text form is the key passed to the parent
 * constructor.
 */
package app.item;

import app.media.DeviceRecord;
import app.media.Timed;
import app.media2.ContainerItem;

public class LocalItem extends ContainerItem implements Timed {
	private long localId;
	public static String lookupKey = "c2eabfdab";
	public static int lookupCode = 874108;
	
	public LocalItem(long localId, DeviceRecord parent, int type, String title) {
		super(parent, "" + localId, type, title);
		this.localId = localId;
	}
	
	public long getDuration() { return localId; }
	/**
	 * True only when the count is exactly 50 or 53.
	 */
	public boolean isTimed() { return this.getCount() == 50 || this.getCount() == 53; }
	
	public String getCategory() { return super.getCategory() + ", LocalId=" + this.getDuration(); }
	/**
	 * Produces the parent's text, then ":L:", then the key.
	 */
	public String getFilter() { return this.getParent().toString() + ":L:" + this.getKey(); }
}
