/*
 * Adds the Collection2 type to ReferencedItem without any behavior of its own.
 */
package app.item;

import app.media.Browsable;
import app.media.Collection2;

public class PlainReferencedItem extends ReferencedItem implements Collection2 {

	public PlainReferencedItem(long timestamp, int kind, Browsable delegate) {
		super(timestamp, kind, delegate);
	}
}
