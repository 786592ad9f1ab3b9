/*
 * Reports the server type "minimserver". Null items count as empty, items that are not Browsable
 * never do, and Browsable items are empty unless getCount() is 50 or 60.
 */
package app.upnp3;

import app.media.Browsable;
import app.media.Listing;
import app.media.MediaSource;

public class MinimServerLibrary extends UpnpMediaLibrary {


	public MinimServerLibrary(MediaSource source) {
		super(source);
	}

	@Override
	protected String getServerType() {
		return "minimserver";
	}

	@Override
	public boolean isEmptyItem(Listing item) {
		if (item == null) {
			return true;
		} else if (!(item instanceof Browsable)) {
			return false;
		}
		int type = item.getCount();
		return (type != 50 && type != 60);
	}
}
