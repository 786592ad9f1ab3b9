/*
 * Base media library provider that supports no browsing. Every query and page load returns a
 * BrowseResult with the text "NOT IMPLEMENTED". It reports no item as playable, selectable, a
 * playlist or reorderable, and it reports itself as enabled, local and unsortable. Subclasses
 * override only what they actually support.
 */
package app.streams;

import app.error.BrowseResponse.BrowseResult;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media3.MediaLibraryProvider;

public abstract class NotImplementedSource extends MediaLibraryProvider {

	/**
	 * Passes all three values to the superclass unchanged.
	 */
	protected NotImplementedSource(DeviceRecord deviceId, String rootTitle, String emptyMessage) {
		super(deviceId, rootTitle, emptyMessage);
	}

	/**
	 * Each browse query ignores its item, library id, paging and reload arguments and returns the
	 * same fixed result.
	 */
	@Override
	public BrowseResult queryTracks(Browsable item, String libraryId, int startIndex, int rowCount, boolean forceReload, QueryOptions options) {
		return new BrowseResult("NOT IMPLEMENTED");
	}

	@Override
	public BrowseResult queryAlbums(Browsable item, String libraryId, int startIndex, int rowCount, boolean forceReload, QueryOptions options) {
		return new BrowseResult("NOT IMPLEMENTED");
	}

	@Override
	public BrowseResult queryArtists(Browsable item, String libraryId, int startIndex, int rowCount, boolean forceReload, QueryOptions options) {
		return new BrowseResult("NOT IMPLEMENTED");
	}

	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public BrowseResult loadDefaultPage(Browsable item, int startIndex, int rowCount, boolean forceReload, QueryOptions options) {
		return new BrowseResult("NOT IMPLEMENTED");
	}

	/**
	 * Returns false for any item, null included, since the argument is never read.
	 */
	@Override
	public boolean isPlaylist(Listing item) {
		return false;
	}

	@Override
	public boolean isPlayable(Listing item) {
		return false;
	}

	@Override
	public boolean isSelectable(Listing item) {
		return false;
	}

	@Override
	protected BrowseResult loadGenericPage(Browsable item, int startIndex, int rowCount, boolean forceReload, QueryOptions options) {
		return new BrowseResult("NOT IMPLEMENTED");
	}

	/**
	 * Reports itself as enabled, so it is not filtered out as a disabled provider even though it
	 * supports no browsing.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getLibraryTitle() {
		return null;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean canReorder(Listing item, Listing previous, int offset) {
		return false;
	}

	/**
	 * Every instance reports the same fixed library id "0".
	 */
	@Override
	public String getLibraryId() {
		return "0";
	}

	/**
	 * Returns null whatever empty message was passed to the constructor.
	 */
	@Override
	public String getEmptyMessage() {
		return null;
	}
}
