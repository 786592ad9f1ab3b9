/*
 * Maps a listing to a drawable resource id from the listing type returned by getCount, then loads
 * tinted drawables and caches them per id. Unmatched types fall back by interface: Browsable gets
 * the container icon, anything not a TrackInfo gets the generic icon, and the rest get the track
 * icon. The shared static cache is keyed only by resource id, so a color is applied only when an
 * id is first loaded; other colors take effect only after clearCache.
 */
package mediaicons;

import com.evdelin.app.upnpcast.R;
import app.media.Browsable;
import app.media.Listing;
import app.media.TrackInfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;


import app.util.DrawableUtils;

public abstract class MediaIcons {

	/**
	 * Static cache from resource id to drawable, shared by every caller.
	 */
	private static SparseArray iconCache = new SparseArray(5);
	private static Drawable defaultIcon;
	
	public static void clearCache() {
		iconCache.clear();
	}
	
	public static int iconTypeFor(Listing item) {
		// getCount returns the listing type; an AudioTrackItem, for example, gives 102.
		int itemType = item.getCount();
		switch (itemType) {
		case 24:
			return R.drawable.icon_type24;
		case 20:
			return R.drawable.icon_type4;
		case 21:
			return R.drawable.icon_type4;
		case 13:
		case 14:
			return R.drawable.icon_type13;
		case 4:
			return R.drawable.icon_type4;
		case 5:
			return R.drawable.icon_type4;
		case 2:
		case 3:
			return R.drawable.icon_type2;
		case 6:
		case 7:
			return R.drawable.icon_type6;
		case 9:
			return R.drawable.icon_type9;
		case 8:
			return R.drawable.track_icon;
		case 23:
			return R.drawable.icon_type17;
		case 17:
			return R.drawable.icon_type17;
		case 18:
		case 19:
			return R.drawable.icon_type6;
		case 102:
			// the device decides between the alternative icon and the plain track icon
			if (item.getParent().isStation()) {
				return R.drawable.icon_type17;
			}
			return R.drawable.track_icon;
		case 10:
		case 60:
			return R.drawable.icon_type9;
		case 51:
			return R.drawable.icon_type51;
		case 50:
			return R.drawable.icon_type9;
		case 52:
			return R.drawable.icon_type52;
		case 22:
			return R.drawable.icon_type22;
		case 104:
			return R.drawable.icon_type104;
		case 106:
			return R.drawable.icon_type106;
		case 105:
			return R.drawable.icon_type105;
		}
		// Browsable is tested before TrackInfo, so a listing implementing both gets the container
		// icon.
		if (item instanceof Browsable) {
			return R.drawable.container_icon;
		}
		if (!(item instanceof TrackInfo)) {
			return R.drawable.generic_icon;
		}
		return R.drawable.track_icon;
	}

	public static Drawable getIcon(Context con, Listing item, int color) {
		try {
			int iconType = iconTypeFor(item);
			Drawable d = (Drawable) iconCache.get(iconType);
			if (d == null) {
				d = DrawableUtils.loadTintedDrawable(con, iconType, color);
				iconCache.put(iconType, d);
			}
			return d;
		} catch (Exception err) {
			return null;
		}
	}
	
	public static synchronized Drawable getDefaultIcon(Context con) {
		// Loaded untinted on first call with whatever context is passed, then reused.
		if (defaultIcon == null) {
			defaultIcon = ContextCompat.getDrawable(con, R.drawable.default_icon);
		}
		return defaultIcon;
	}
}
