package mediaicons;

import app.media.Browsable;
import app.media.Listing;
import app.media.TrackInfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import resources.DrawableIds2;

import app.util.DrawableUtils;

public abstract class MediaIcons {

	/**
	 * Keyed by icon type only: the first color loaded for a type is cached, and later colors are
	 * ignored.
	 */
	private static SparseArray iconCache = new SparseArray(5);
	private static Drawable defaultIcon;
	
	public static void clearCache() {
		iconCache.clear();
	}
	
	/**
	 * Maps the listing's getCount() value to an icon id. Unmatched values fall back by interface.
	 */
	public static int iconTypeFor(Listing item) {
		int itemType = item.getCount();
		switch (itemType) {
		case 24:
			return DrawableIds2.iconType24;
		case 20:
			return DrawableIds2.iconType4;
		case 21:
			return DrawableIds2.iconType4;
		case 13:
		case 14:
			return DrawableIds2.iconType13;
		case 4:
			return DrawableIds2.iconType4;
		case 5:
			return DrawableIds2.iconType4;
		case 2:
		case 3:
			return DrawableIds2.iconType2;
		case 6:
		case 7:
			return DrawableIds2.iconType6;
		case 9:
			return DrawableIds2.iconType9;
		case 8:
			return DrawableIds2.trackIcon;
		case 23:
			return DrawableIds2.iconType17;
		case 17:
			return DrawableIds2.iconType17;
		case 18:
		case 19:
			return DrawableIds2.iconType6;
		case 102:
			// the device decides between the alternative icon and the plain track icon
			if (item.getParent().isStation()) {
				return DrawableIds2.iconType17;
			}
			return DrawableIds2.trackIcon;
		case 10:
		case 60:
			return DrawableIds2.iconType9;
		case 51:
			return DrawableIds2.iconType51;
		case 50:
			return DrawableIds2.iconType9;
		case 52:
			return DrawableIds2.iconType52;
		case 22:
			return DrawableIds2.iconType22;
		case 104:
			return DrawableIds2.iconType104;
		case 106:
			return DrawableIds2.iconType106;
		case 105:
			return DrawableIds2.iconType105;
		}
		// Browsable is checked before TrackInfo, so an item that is both gets the container icon.
		if (item instanceof Browsable) {
			return DrawableIds2.containerIcon;
		}
		if (!(item instanceof TrackInfo)) {
			return DrawableIds2.genericIcon;
		}
		return DrawableIds2.trackIcon;
	}

	/**
	 * Any failure, including a load error, yields null instead of throwing. Unlike getDefaultIcon,
	 * this is not synchronized.
	 */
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
	
	/**
	 * Loaded once from the first Context passed in, then shared.
	 */
	public static synchronized Drawable getDefaultIcon(Context con) {
		if (defaultIcon == null) {
			defaultIcon = ContextCompat.getDrawable(con, DrawableIds2.defaultIcon);
		}
		return defaultIcon;
	}
}
