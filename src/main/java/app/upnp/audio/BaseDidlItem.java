/*
 * Base for listings backed by a Cling DIDLObject, which each subclass supplies through
 * getDidlObject. The constructor splits a MediaLibraryPath into a parent path and a leaf id.
 * These, with the device, build the key, filter, next-token and category strings. Album-art URIs
 * are resolved once through UpnpMediaLibrary.resolveUri with the stored callback and then cached;
 * getImage takes entry 0 and getCover entry 1. Composer lookup filters author and then artist
 * properties by role, and getSubtitle joins the matches.
 */
package app.upnp.audio;

import android.net.Uri;
import android.text.TextUtils;

import app.http.UriSpec;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaLibraryPath;
import app.media3.MediaLibraryProvider;
import app.upnp3.UpnpMediaLibrary;
import app.upnp5.UpnpUtils;
import app.util.StringUtils;
import app.util.SyncHolders;
import app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;

public abstract class BaseDidlItem implements Listing {
	private DeviceRecord service;
	private String parentPath;
	private String internalId;
	private MediaLibraryPath itemInfo;
	private String sourceTag;
	private UpnpMediaLibrary.MatchPair callback;
	/**
	 * Null until the first getResource call, then one resolved UriSpec per album-art URI of the
	 * DIDL object.
	 */
	private UriSpec[] resources;
	/**
	 * Listing type given to the constructor and returned by getCount; it is package-visible.
	 */
	int objectType;

	protected abstract DIDLObject getDidlObject();
	
	@Override
	public int getCount() {
		return objectType;
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public void load(MediaLibraryProvider provider, SyncHolders.ObjectRef done) {
	}

	@Override
	public String getSubtitle() {
		List<PersonWithRole> composers = getComposers();
		// Returns null rather than an empty string when no composer is found.
		if (composers == null || composers.size() == 0) {
			return null;
		}
		return StringUtils.joinList(", ", composers);
	}

	public List getArtists() {
		return getDidlObject().getPropertyValues(DIDLObject.Property.UPNP.ARTIST.class);
	}

	@Override
	public void setDirty(boolean renumber) {
	}

	@Override
	public String getSortKey() {
		return null;
	}

	@Override
	public String getNextToken() {
		// For example, internal id "42" and title "Song" give the filter followed by "#Song", that
		// is "<device>:S:42#Song".
		return getFilter() + "#" + getTitle();
	}

	@Override
	public UriSpec getCover() {
		return getResource(1);
	}

	@Override
	public UriSpec getIconRef() {
		return getImage();
	}
	
	@Override
	public String getDetail() {
		return null;
	}

	@Override
	public String getKey() {
		return internalId;
	}

	public List getAuthors() {
		return getDidlObject().getPropertyValues(DIDLObject.Property.UPNP.AUTHOR.class);
	}

	@Override
	public String getDescription() {
		return (String) getDidlObject().getFirstPropertyValue(DIDLObject.Property.DC.DESCRIPTION.class);
	}

	@Override
	public String getTitle() {
		String title = getDidlObject().getTitle();
		// A missing title becomes "?", so getNextToken never embeds "null".
		return title == null ? "?" : title;
	}

	public List<PersonWithRole> getComposers() {
		// Authors are tried first; artists are consulted only when the authors yield no composer.
		List<PersonWithRole> composers = filterByRole(getAuthors(), "composer");
		if (composers != null && composers.size() > 0) {
			return composers;
		}
		return filterByRole(getArtists(), "composer");
	}

	@Override
	public String getCategory() {
		return "DIDL Cls: "
				+ getSimpleClassName(getDidlObject().getClass())
				+ "|INTERNAL_ID=" + internalId
				+ "|PARENT_PATH=" + parentPath;
	}

	public UpnpMediaLibrary.MatchPair getCallback() {
		return callback;
	}

	@Override
	public String getFilter() {
		// Depends on the device's toString, so two devices with equal text share filter prefixes.
		return service.toString() + ":S:" + internalId;
	}

	private String getSimpleClassName(Class cls) {
		String name = cls.getName();
		// With no dot, lastIndexOf gives -1 and the whole name is kept; a nested class "a.B$C"
		// yields "B$C".
		return name.substring(name.lastIndexOf('.') + 1, name.length());
	}

	private UriSpec getResource(int index) {
		// The table is built on first use only; the index must be less than the number of
		// album-art URIs the object carries.
		if (resources == null) {
			Uri[] uris = UpnpUtils.getAlbumArtUris(getDidlObject());
			resources = new UriSpec[uris.length];
			for (int i = 0; i < uris.length; ++i) {
				resources[i] = UpnpMediaLibrary.resolveUri(uris[i], getCallback());
			}
		}
		return resources[index];
	}

	public MediaLibraryPath createItemInfo() {
		// Without a parent path the item becomes a single-part path made of its internal id.
		if (parentPath == null) {
			return new MediaLibraryPath(internalId);
		} else {
			return new MediaLibraryPath(parentPath, internalId);
		}
	}

	protected String getDate() {
		// Takes the first dc:date value and reduces it to a year via TimeUtils.parseYear;
		// AudioTrackItem.getArtistName returns this.
		return TimeUtils.parseYear((String) getDidlObject().getFirstPropertyValue(DIDLObject.Property.DC.DATE.class));
	}
	
	public List filterByRole(List contributers, String role) {
		// A null list or role yields null, not an empty list; getComposers and getSubtitle both
		// handle that.
		if (contributers == null || role == null) {
			return null;
		}
		// Both sides are lowercased with Locale.US, so "Composer" matches "composer" whatever the
		// device locale; entries without a role are skipped.
		role = role.toLowerCase(Locale.US);
		List result = new ArrayList();
		Iterator it = contributers.iterator();
		while(it.hasNext()) {
			PersonWithRole author = (PersonWithRole) it.next();
			if (author.getRole() != null
					&& TextUtils.equals(author.getRole().toLowerCase(Locale.US), role)) {
				result.add(author);
			}
		}
		return result;
	}
	
	public MediaLibraryPath getItemInfo() {
		return itemInfo;
	}

	public String getSourceTag() {
		return sourceTag;
	}

	public void setItemInfo(MediaLibraryPath itemInfo) {
		this.itemInfo = itemInfo;
	}

	public void setSourceTag(String sourceTag) {
		this.sourceTag = sourceTag;
	}

	@Override
	public DeviceRecord getParent() {
		return service;
	}

	@Override
	public String getPathName() {
		return parentPath;
	}

	@Override
	public UriSpec getImage() {
		return getResource(0);
	}

	/**
	 * info must be non-null, since its parent path and leaf name are read at once.
	 */
	public BaseDidlItem(DeviceRecord parent, MediaLibraryPath info, int listingType, UpnpMediaLibrary.MatchPair callback) {
		service = parent;
		parentPath = info.getParentPath();
		internalId = info.getLeafName();
		objectType = listingType;
		this.callback = callback;
	}

}
